/*
 * Robolectric tests for the app-open report, the update dialog and the WebView prompt. Each test
 * gets a fresh loopback HTTP server that answers 200: paths ending in ".apk" get the fake APK
 * bytes, every other path an empty body. Setup clears GameRun's recorded requests and launches the
 * game. It then drains the activities started during launch, so later started() calls see only
 * what the test triggers. Buttons are clicked and the main looper idled so posted work runs before
 * assertions.
 */
package com.sylelor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.WebViewVersionChecker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static com.sylelor.GameRun.jni;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App-open report and update prompts, against a loopback server the test starts. */
@RunWith(RobolectricTestRunner.class)
public class GSAppOpenAndUpdateTest {

    /**
     * Any non-empty bytes serve; size, progress and file contents are all compared against this
     * array.
     */
    private static final byte[] APK = "not really an apk, 40 bytes of content.".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? APK : new byte[0];
            // For HttpServer, -1 means no body, while 0 would mean a chunked body. The APK's real
            // length is sent so the client can size its progress bar.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Cleared before launch so requests recorded by an earlier test cannot satisfy
        // awaitRequest.
        GameRun.clearRequests();
        GameRun.launch();
        // The empty loop body is intended: each started() call removes one queued intent until
        // none remain.
        while (started() != null) {
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one, or
        // null.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog updateDialog(String message, String downloadUrl, String teachUrl) throws Exception {
        // The cast passes the array as one argument instead of spreading it into varargs.
        jni(GSDeviceInfo.class, "needUpdateGame", (Object) new String[]{message, downloadUrl, teachUrl});
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void appOpenReportRequestsBothPagesUnderTheUrl() throws Exception {
        // Set before reporting so both pages must carry this androidID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ab12");
        GSDeviceInfo.reportAppOpen(base);
        ShadowLooper.idleMainLooper();

        // Both pages are requested under the base URL given to reportAppOpen.
        Uri device = Uri.parse(GameRun.awaitRequest(base + "/main/pregetdevice.php?").toString());
        assertEquals(GSDeviceInfo.getUUID(), device.getQueryParameter("uuid"));
        assertEquals(GSDeviceInfo.getAnotherUUID(), device.getQueryParameter("uuid2"));
        assertEquals(app.getPackageName(), device.getQueryParameter("bundleID"));
        assertEquals("5.3.6", device.getQueryParameter("client_ver"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE, device.getQueryParameter("device"));
        assertEquals("", device.getQueryParameter("enc"));
        assertEquals("ab12", device.getQueryParameter("androidID"));
        // Expected values while no installer package has been set in this test.
        assertEquals("0", device.getQueryParameter("isGooglePlay"));
        assertEquals("2", device.getQueryParameter("isApk"));
        assertEquals(GSDeviceInfo.getUUIDType(), device.getQueryParameter("uuidType"));

        Uri ad = Uri.parse(GameRun.awaitRequest(base + "/main/preget_adID.php?").toString());
        assertEquals(GSDeviceInfo.getUUID(), ad.getQueryParameter("uuid"));
        assertEquals("ab12", ad.getQueryParameter("androidID"));
        assertEquals("", ad.getQueryParameter("AD_ID"));
    }

    @Test
    public void updateButtonOpensStorePageAndTeachButtonItsUrl() throws Exception {
        String store = "market://details?id=" + app.getPackageName();
        // With an empty download URL, the positive button opens the store page.
        AlertDialog dialog = updateDialog("Please update", "", "https://help.example/update");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse(store), started().getData());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Uri.parse("https://help.example/update"), started().getData());

        // Installed from Play: the store page even with a download URL.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // The installer set above stays set for the rest of this test.
        click(updateDialog("Update now", base + "/game.apk", ""), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse(store), started().getData());

        // No store app takes the link: the button opens nothing and the game goes on.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes starting an intent that nothing resolves fail, so nothing is
        // recorded. The assertion also shows the click did not throw.
        click(updateDialog("Update now", "", ""), AlertDialog.BUTTON_POSITIVE);
        assertNull(started());
    }

    @Test
    public void updateButtonDownloadsApkWithProgressThenStartsInstall() throws Exception {
        // No installer is set in this test, so the download URL is used.
        click(updateDialog("Update now", base + "/game.apk", ""), AlertDialog.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog); // shown for the download

        Intent install = null;
        // Polls for up to five seconds, idling the looper each round, because the download runs on
        // another thread and posts its result back.
        for (long end = System.currentTimeMillis() + 5000; install == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            install = started();
        }
        assertNotNull(install);
        // Max equal to APK length depends on the server sending Content-Length.
        assertEquals(APK.length, ((ProgressDialog) progress).getMax());
        assertEquals(APK.length, ((ProgressDialog) progress).getProgress());
        assertFalse(progress.isShowing());
        File apk = new File(app.getFilesDir(), "newUpdate.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through a content URI under the package's ".provider" authority,
        // path "update", with read permission granted on the intent.
        assertEquals("content://" + app.getPackageName() + ".provider/update/newUpdate.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A download that fails (nothing listens on the port) starts no install.
        click(updateDialog("Update now", "http://127.0.0.1:1/game.apk", ""), AlertDialog.BUTTON_POSITIVE);
        // Nothing normally listens on port 1, so the connection fails quickly.
        Dialog failed = ShadowDialog.getLatestDialog();
        // Waits for the progress dialog to close after the failure.
        for (long end = System.currentTimeMillis() + 5000; failed.isShowing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        assertFalse(failed.isShowing());
        assertNull(started());
    }

    @Test
    public void webViewDialogOnlyForCtProblemWithStoreOrManualWording() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = WebViewVersionChecker.DEFAULT_WEBVIEW_PACKAGE;
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Version 120 produces no dialog; version 53 below does.
        GSDeviceInfo.chectWebViewInfo();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        webView.versionName = "53.0.2785.124";
        GSDeviceInfo.chectWebViewInfo();
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update Android System WebView to keep the game working.", shadowOf(manual).getMessage().toString());
        // Without the store package installed, the prompt uses the manual Settings wording.
        assertEquals("Please update Android System WebView in Settings.", manual.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        PackageInfo playStore = new PackageInfo();
        playStore.packageName = WebViewVersionChecker.PLAY_STORE_PACKAGE;
        // Installing the store package switches the prompt to store wording, and its button opens
        // the WebView package's store page.
        shadowOf(app.getPackageManager()).installPackage(playStore);
        GSDeviceInfo.chectWebViewInfo();
        AlertDialog play = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update on Google Play", play.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(play, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=" + webView.packageName), started().getData());
    }
}
