/*
 * Tests the game's pickers by calling their static entry points as the native game would,
 * answering the dialogs and activity requests they open, and reading what they send back through
 * NativeGame's recorded calls. The covered pickers are date, country, the album/camera photo flow
 * through a crop step, and the image upload requested by a web page. Upload tests point the upload
 * URL at a LoopbackServer and read the request it captures. The two private helpers walk the
 * album-then-crop sequence in the order the code expects: album result first, then crop result.
 */
package com.sylelor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.sylelor.activity.GameActivity;
import com.sylelor.nativegame.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pickers: date, country, photo (album, crop, upload or Base64), image for the web layer. */
@RunWith(RobolectricTestRunner.class)
public class GSPickersTest {

    /**
     * A fresh activity for each test, from GameRun.launch in setUp; the helpers read its
     * started-activity queue.
     */
    private GameActivity game;

    @Before
    public void setUp() {
        // As on a device: a path that is no file decodes to null (Robolectric would make up a bitmap).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // launch leaves the main looper idle, so the game's start-up work is done before any
        // picker is opened.
        game = GameRun.launch().get();
    }

    @Test
    public void datePickerSendsTheChosenDay() throws Exception {
        Calendar shown = Calendar.getInstance();
        // The picker takes seconds as a string, so this multiplies by 1000 to get the milliseconds
        // that Calendar expects.
        shown.setTimeInMillis(946728000L * 1000);
        GameRun.jni(GSPickers.class, "showDatePicker", "946728000");
        // The dialog is shown from posted work, so the looper must run before getLatestDialog can
        // see it.
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(shown.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());

        // Calendar months count from zero, so month 4 is the fifth month. The expected "1990-4-17"
        // below is built from the same zero-based Calendar.MONTH.
        dialog.updateDate(1990, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Calendar sent = Calendar.getInstance();
        // The game receives seconds as a string; parsing it and multiplying by 1000 turns it back
        // into a Calendar time.
        sent.setTimeInMillis(Long.parseLong((String) NativeGame.calls("GSPickers.datePickerChange").get(0).args.get(0)) * 1000);
        assertEquals("1990-4-17", sent.get(Calendar.YEAR) + "-" + sent.get(Calendar.MONTH) + "-" + sent.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void countryMenuSendsNameAndCode() throws Exception {
        GameRun.jni(GSPickers.class, "showCountryPicker");
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The display name follows the default locale's language, so the expected row text is
        // built the same way, with the dialling code appended.
        String taiwan = new Locale(Locale.getDefault().getLanguage(), "TW").getDisplayCountry() + "(+886)";
        assertEquals(taiwan, menu.getListView().getAdapter().getItem(1).toString());

        // Clicking the row at index 1 must send that row's exact text as the only argument.
        shadowOf(menu).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(taiwan), NativeGame.calls("GSPickers.countryChange").get(0).args);
    }

    @Test
    public void photoFromAlbumIsCroppedAndUploaded() throws Exception {
        try (LoopbackServer server = new LoopbackServer(200, "ok")) {
            // The URL is a format pattern: the game fills %s with the session key and then appends
            // something after rand=. Only the prefix is checked below.
            GameRun.jni(GSPickers.class, "setCustomUploadURL", server.url("/upload?PSKEY=%s&rand=%d"));
            File cropped = pickFromMenuAndCrop();

            LoopbackServer.Request upload = server.await();
            assertTrue(upload.target.startsWith("/upload?PSKEY=session-key&rand="));
            assertTrue(upload.type.startsWith("multipart/form-data; boundary="));
            // The upload runs off the main thread, so this polls the looper until the game has
            // been given the image bytes.
            GameRun.until(() -> !NativeGame.calls("GSPickers.setPlayerPhotoImageData").isEmpty());
            byte[] image = (byte[]) NativeGame.calls("GSPickers.setPlayerPhotoImageData").get(0).args.get(0);
            // 256 is the width of the file cropAlbumPick writes as the crop output, so the bytes
            // come from the cropped file.
            assertEquals(256, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
            // ISO-8859-1 maps each byte to exactly one char, so the multipart part can be compared
            // as a string. It must hold the same bytes the game received, with a matching
            // Content-Length.
            assertTrue(latin1(upload.body).contains("filename=\"iPhoneProfile.jpg\"\r\nContent-Length: " + image.length
                    + "\r\nContent-Type: application/octet-stream\r\n\r\n" + latin1(image) + "\r\n--"));
            GameRun.until(() -> "修改成功".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            // After a successful upload the crop file has been removed.
            assertFalse(cropped.exists());
        }
        // The same flow against a 500 reply must end in the other, failure message.
        try (LoopbackServer server = new LoopbackServer(500, "busy")) {
            GameRun.jni(GSPickers.class, "setCustomUploadURL", server.url("/upload?PSKEY=%s&rand=%d"));
            pickFromMenuAndCrop();
            server.await();
            GameRun.until(() -> "修改失敗，請稍候再試".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }
    }

    @Test
    public void callbackModeSendsBase64ToTheGame() throws Exception {
        GameRun.jni(GSPickers.class, "openPhotoAlbumCallback");
        ShadowLooper.idleMainLooper();
        cropAlbumPick();
        GameRun.until(() -> !NativeGame.calls("GSPickers.setPlayerPhotoBase64String").isEmpty());
        // The string must decode with the URL-safe Base64 alphabet. A '+' or '/' in it would make
        // this decoder throw.
        byte[] image = Base64.getUrlDecoder().decode((String) NativeGame.calls("GSPickers.setPlayerPhotoBase64String").get(0).args.get(0));
        // 256 is the side of the square crop output written by cropAlbumPick.
        assertEquals(256, BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());
    }

    @Test
    public void pageImageIsResizedPostedAndTheReplyReachesThePage() throws Exception {
        try (LoopbackServer server = new LoopbackServer(200, "done")) {
            GameRun.jni(GSPickers.class, "setCustomUploadToWebViewURL", server.url("/web"));
            GSWebViewBase page = null;
            // If more than one child is a GSWebViewBase, the loop keeps the last one.
            for (int i = 0; i < GameActivity.mWebLayout.getChildCount(); i++) {
                if (GameActivity.mWebLayout.getChildAt(i) instanceof GSWebViewBase) {
                    page = (GSWebViewBase) GameActivity.mWebLayout.getChildAt(i);
                }
            }
            Object js = shadowOf(page).getJavascriptInterface("GSWebViewBase");
            Method uploadImage = js.getClass().getMethod("uploadImage", String.class);
            // The interface object's class may not be public, so reflection needs access before
            // invoking.
            uploadImage.setAccessible(true);
            // "onUploaded" names the page function that later receives the server reply.
            uploadImage.invoke(js, "onUploaded");
            ShadowLooper.idleMainLooper();

            IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
            assertEquals(GSPickers.ACTIVITY_IMAGE_TO_WEB_JS, pick.requestCode);
            // For a 2000x1500 photo the longer side is scaled down to 1024, which keeps the 4:3
            // ratio: 1500 × 1024 / 2000 = 768.
            File photo = GameRun.jpeg(new File(game.getCacheDir(), "big.jpg"), 2000, 1500);
            shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

            // The post is a form body: the data-URI prefix followed by Base64 in the URL-safe
            // alphabet.
            String form = new String(server.await().body, StandardCharsets.UTF_8);
            String prefix = "imageData=data:image/jpeg;base64,";
            assertTrue(form.startsWith(prefix));
            byte[] sent = Base64.getUrlDecoder().decode(form.substring(prefix.length()));
            Bitmap resized = BitmapFactory.decodeByteArray(sent, 0, sent.length);
            assertEquals("1024x768", resized.getWidth() + "x" + resized.getHeight());
            GSWebViewBase web = page;
            // The reply body "done" reaches the page as a quoted argument to the named function.
            GameRun.until(() -> "javascript:onUploaded(\"done\")".equals(shadowOf(web).getLastLoadedUrl()));
        }
    }

    @Test
    public void cameraPhotoWrittenToTheFileIsCroppedWhenExtrasHoldNoBitmap() throws Exception {
        // The camera request is only made once the permission is held, so it is granted before the
        // call.
        shadowOf(game).grantPermissions(Manifest.permission.CAMERA);
        GameRun.jni(GSPickers.class, "openPhotoCameraCallback");
        ShadowLooper.idleMainLooper();
        IntentForResult camera = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GSPickers.ACTIVITY_PHOTO_CAMERA_CODE, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The reply carries only the output URI and no bitmap extra, so the game must crop the
        // file it asked the camera to write.
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, photo));

        IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GSPickers.ACTIVITY_PHOTO_CROP_CODE, crop.requestCode);
        // The crop request reads the same URI the camera was told to write.
        assertEquals(photo, crop.intent.getData());
    }

    /** Photo menu (camera disabled: no camera here), album chosen, then the album and crop results. */
    private File pickFromMenuAndCrop() throws Exception {
        GameRun.jni(GSPickers.class, "showPhotoPicker");
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first menu row, the camera, is disabled in this environment, so the album row at
        // index 1 is used.
        assertFalse(((MenuItem) menu.getListView().getAdapter().getItem(0)).isEnabled());
        shadowOf(menu).clickOnItem(1);
        return cropAlbumPick();
    }

    /** Answers the album request with a photo, then the crop request as the crop screen does; returns the crop file. */
    private File cropAlbumPick() throws Exception {
        // The album must be asked for through ACTION_GET_CONTENT before any crop request is made.
        IntentForResult album = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        Uri photo = Uri.fromFile(GameRun.jpeg(new File(game.getCacheDir(), "album.jpg"), 640, 480));
        shadowOf(game).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo));

        IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GSPickers.ACTIVITY_PHOTO_CROP_CODE, crop.requestCode);
        assertEquals(photo, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output URI's last segment names a file under images/ in the cache directory.
        // The test writes a 256x256 JPEG there, as the crop screen would.
        File cropped = GameRun.jpeg(new File(game.getCacheDir(), "images/" + output.getLastPathSegment()), 256, 256);
        shadowOf(game).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        return cropped;
    }

    /**
     * One char per byte, so binary bodies can be searched with String.contains.
     */
    private static String latin1(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
