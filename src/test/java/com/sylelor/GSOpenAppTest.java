/*
 * Covers GSOpenApp's sharing paths from the game's JNI calls. Sharing a photo copies it into the
 * app files under temp_images, offers a FileProvider URI of that copy in a chooser started for
 * SHARE_IMAGE_REQUEST_CODE, and deletes the copy when that result comes back. The per-app share
 * calls return false and start nothing until their target packages are installed; then each starts
 * either a direct intent, a URI or a chooser. openSMSApp uses an app that handles smsto: when one
 * exists and otherwise falls back to a plain-text ACTION_SEND.
 */
package com.sylelor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.sylelor.activity.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Share: the chooser with a FileProvider copy, the messaging apps, the SMS app. */
@RunWith(RobolectricTestRunner.class)
public class GSOpenAppTest {

    private GameActivity game;
    /**
     * Path of a 120x80 JPEG in the cache dir, rebuilt before each test and passed as the photo
     * argument.
     */
    private String photo;

    @Before
    public void setUp() throws Exception {
        game = GameRun.launch().get();
        photo = GameRun.jpeg(new File(game.getCacheDir(), "capture.jpg"), 120, 80).getPath();
    }

    @Test
    public void shareCopiesThePhotoAndRemovesTheCopyOnReturn() throws Exception {
        GameRun.jni(GSOpenApp.class, "share", photo);
        ShadowLooper.idleMainLooper();

        // Started for a result, so the request code ties the later result back to the share.
        IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GSOpenApp.SHARE_IMAGE_REQUEST_CODE, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The authority is the app's package plus ".provider", and the copy is named my_images.jpg
        // rather than the source's capture.jpg.
        assertEquals(Uri.parse("content://com.sylelor.android.ongtrumpoker.provider/temp_images/my_images.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        File copy = new File(game.getFilesDir(), "temp_images/my_images.jpg");
        // Byte-for-byte equality shows a plain copy, not a re-encoded image.
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), Files.readAllBytes(copy.toPath()));

        // A cancelled result still removes the copy, so cleanup does not depend on the share
        // succeeding.
        shadowOf(game).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertFalse(copy.exists());
    }

    @Test
    public void messagingAppsOpenOnlyWhenInstalled() throws Exception {
        // Photo calls get the photo path, message calls the text.
        String[] calls = {"shareMessageByWhatsapp", "sharePhotoByWhatsapp", "shareMessageByLine", "sharePhotoByLine", "sharePhotoByInstagram"};
        for (String call : calls) {
            assertEquals(call, false, GameRun.jni(GSOpenApp.class, call, call.startsWith("sharePhoto") ? photo : "join me"));
        }
        assertEquals(false, GameRun.jni(GSOpenApp.class, "openLineOfficialAccount"));
        ShadowLooper.idleMainLooper();
        // None of the six calls started an activity, even after idling, while no target package
        // was installed.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Installing the three target packages turns every call below to true.
        for (String app : new String[] {"com.whatsapp", "jp.naver.line.android", "com.instagram.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            shadowOf(game.getPackageManager()).installPackage(info);
        }
        for (String call : calls) {
            assertEquals(call, true, GameRun.jni(GSOpenApp.class, call, call.startsWith("sharePhoto") ? photo : "join me"));
        }
        assertEquals(true, GameRun.jni(GSOpenApp.class, "openLineOfficialAccount"));
        ShadowLooper.idleMainLooper();
        // newest first
        assertEquals(Uri.parse("line://ti/p/@example_official"), shadowOf(game).getNextStartedActivity().getData());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivity().getAction());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivity().getAction());
        assertEquals(Uri.parse("line://msg/text/join%20me"), shadowOf(game).getNextStartedActivity().getData());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivity().getAction());
        Intent whatsapp = shadowOf(game).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("join me", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void messageByOptionsOffersAChooser() throws Exception {
        GameRun.jni(GSOpenApp.class, "shareMessageByOptions", "big win");
        // No looper idle is needed here, since the chooser is already started when the call
        // returns.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("big win", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void smsAppOrPlainTextShareWithoutOne() throws Exception {
        // Makes started intents resolve against the package manager, so only the activities
        // registered below can receive them.
        shadowOf(game.getApplication()).checkActivities(true);
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Share");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        text.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(notes, text);

        // With only a text/plain share target present, openSMSApp falls back to ACTION_SEND text,
        // both with no arguments and with a number and body.
        GameRun.jni(GSOpenApp.class, "openSMSApp");
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        GameRun.jni(GSOpenApp.class, "openSMSApp", "0912345678", "come play");
        assertEquals("come play", shadowOf(game).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ComponentName sms = new ComponentName("org.example.sms", "org.example.sms.Compose");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(sms, smsto);

        // Once an activity handles smsto:, the number goes into the URI and the body into the
        // sms_body extra.
        GameRun.jni(GSOpenApp.class, "openSMSApp", "0912345678", "come play");
        Intent compose = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:0912345678"), compose.getData());
        assertEquals("come play", compose.getStringExtra("sms_body"));
    }
}
