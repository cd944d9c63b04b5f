/*
 * Drives GSCaptureToAlbum through GameRun.jni as the native game would, then checks what it leaves
 * behind: the MediaStore insert, the nativeWriteDone flag recorded by NativeGame, and the success
 * or failure toast. Each JNI call is followed by idling the main looper, because the callback and
 * the toast are only recorded after queued main-thread work runs. The second test covers a missing
 * source file and the permission round trip, where each onRequestPermissionsResult answer reaches
 * the game as a checkPermission call, in arrival order.
 */
package com.sylelor;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.sylelor.activity.GameActivity;
import com.sylelor.nativegame.NativeGame;
import com.zentefen.ToolBox.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save to album: permission, MediaStore entry, the game told and a toast. */
@RunWith(RobolectricTestRunner.class)
public class GSCaptureToAlbumTest {

    /**
     * Launched fresh for each test; its files dir holds the source JPEGs and its content resolver
     * records the inserts checked below.
     */
    private GameActivity game;

    @Before
    public void setUp() {
        game = GameRun.launch().get();
    }

    @Test
    public void savesThePhotoToTheAlbum() throws Exception {
        // A real 160x90 JPEG gives saveToAlbum a decodable file to copy into the store.
        File shot = GameRun.jpeg(new File(game.getFilesDir(), "shot.jpg"), 160, 90);
        GameRun.jni(GSCaptureToAlbum.class, "saveToAlbum", shot.getPath());
        // Without idling, nativeWriteDone and the toast are not yet recorded, and the get(0) calls
        // below would fail on an empty list.
        ShadowLooper.idleMainLooper();

        List<InsertStatement> inserts = shadowOf(game.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("image/jpeg", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Only the prefix is checked, since the rest of the display name differs per save.
        assertTrue(inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("SylelorScreenshot_"));
        assertEquals(Collections.singletonList(true), NativeGame.calls("GSCaptureToAlbum.nativeWriteDone").get(0).args);
        assertEquals(game.getString(R.string.zentefen_option_capture_success), ShadowToast.getTextOfLatestToast());

        // The store takes the second entry but cannot finish writing it (storage full): a failure.
        shadowOf(game.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                // Failing in close rather than in write lets the insert and copy go through, so
                // the false result below shows that an error raised while closing the output is
                // reported as a failed save.
                throw new IOException("No space left on device");
            }
        });
        // Id 2 is the row the shadow resolver gives the second insert, which is why the failing
        // stream is registered for that URI before this call.
        GameRun.jni(GSCaptureToAlbum.class, "saveToAlbum", shot.getPath());
        ShadowLooper.idleMainLooper();
        // Index 1, because NativeGame.calls keeps every call in order and index 0 is still the
        // successful save above.
        assertEquals(Collections.singletonList(false), NativeGame.calls("GSCaptureToAlbum.nativeWriteDone").get(1).args);
        assertEquals(game.getString(R.string.zentefen_option_capture_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingFileFailsAndPermissionResultsReachTheGame() throws Exception {
        // A path with nothing behind it: the save reports false to the game and shows the fail
        // toast.
        GameRun.jni(GSCaptureToAlbum.class, "saveToAlbum", new File(game.getFilesDir(), "none.jpg").getPath());
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(false), NativeGame.calls("GSCaptureToAlbum.nativeWriteDone").get(0).args);
        assertEquals(game.getString(R.string.zentefen_option_capture_fail), ShadowToast.getTextOfLatestToast());

        assertEquals(true, GameRun.jni(GSCaptureToAlbum.class, "havePermission"));
        // The request is issued even though havePermission already returned true; only its
        // permission list is checked here.
        GameRun.jni(GSCaptureToAlbum.class, "requestPermission");
        ShadowLooper.idleMainLooper();
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Two results for the same request code, delivered back to back; each is forwarded, so
        // checkPermission sees true and then false.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true, false), Arrays.asList(
                NativeGame.calls("GSCaptureToAlbum.checkPermission").get(0).args.get(0),
                NativeGame.calls("GSCaptureToAlbum.checkPermission").get(1).args.get(0)));
    }
}
