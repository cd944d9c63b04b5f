package com.sylelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GameRun;
import com.xsj.crasheye.Crasheye;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and game screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Clears the requests GameRun has recorded, before each test, so requests from an earlier
        // test are not counted in this one.
        GameRun.clearRequests();
    }

    @Test
    public void launcherOrLinkStartsGameAndKeepsNotifyId() throws Exception {
        // a sylelor:// link opens the game by the same door, and the link goes on with it
        Intent launcher = new Intent(Intent.ACTION_VIEW, Uri.parse("sylelor://open?room=vip")).addCategory(Intent.CATEGORY_BROWSABLE).putExtra("GCM_NOTIFY_ID", "77");
        // Resolving through the package manager proves the manifest sends a browsable view intent
        // to EntryActivity, not only an explicit launch.
        assertEquals(EntryActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        Activity entry = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();

        Intent started = shadowOf(entry).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // The link's URI is passed on as the data of the started GameActivity intent.
        assertEquals(launcher.getData(), started.getData());
        assertTrue(entry.isFinishing());
        assertEquals("77", GameInstance.NOTIFY_ID_STRING);
        // The GCM_NOTIFY_ID extra is kept in a static field and returned to native code through
        // getNotifyID.
        assertEquals("77", GameRun.jni(GSDeviceInfo.class, "getNotifyID"));
        assertTrue(Crasheye.calls.toString().contains("init"));
    }

    @Test
    public void gameScreenHoldsWebAndPurchaseLayersAndReportsDevice() throws Exception {
        ActivityController<GameActivity> controller = GameRun.launch();
        GameActivity game = controller.get();

        assertSame(game, GameActivity.mWebLayout.getContext());
        assertNotNull(GameActivity.mWebLayout.getParent());
        assertNotNull(GameActivity.mPurchaseLayout.getParent());
        // The web layer and the purchase layer must be siblings under the same parent.
        assertSame(GameActivity.mWebLayout.getParent(), GameActivity.mPurchaseLayout.getParent());

        URI report = GameRun.awaitRequest("https://game-portal.example/main/pregetdevice.php");
        Uri query = Uri.parse(report.toString());
        assertEquals(GSDeviceInfo.getUUID(), query.getQueryParameter("uuid"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), query.getQueryParameter("bundleID"));
        assertEquals("5.3.6", query.getQueryParameter("client_ver"));
        // With neither manifest metadata nor a referrer to supply it, enc is sent as an empty
        // string, not left out.
        assertEquals("", query.getQueryParameter("enc"));

        URI adReport = GameRun.awaitRequest("https://game-portal.example/main/preget_adID.php");
        assertEquals("", Uri.parse(adReport.toString()).getQueryParameter("AD_ID"));
    }

    @Test
    public void encComesFromInstallReferrerWhenMetaDataHasNone() throws Exception {
        // The referrer broadcast is sent and the looper drained before launch, so its enc value is
        // stored by the time the device report is built.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=web&enc=4242"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        GameRun.launch();

        URI report = GameRun.awaitRequest("https://game-portal.example/main/pregetdevice.php");
        assertEquals("4242", Uri.parse(report.toString()).getQueryParameter("enc"));
    }
}
