/*
 * Checks GSPermission's bridge between the game's numeric permission ids and Android runtime
 * permissions; in these tests 1 is record audio, 2 camera and 3 write storage.
 * toJavaRequestPermission answers at once when the permission is held and otherwise issues a
 * request whose code the test reads back from the shadow. onRequestPermissionsResult then reports
 * nativePermissionChange and nativeRequestPermissionDone to the game, while codes equal to a
 * GSPermissionEnum ordinal reach the helper that owns them. After a denial, the toast or the app
 * settings screen follows depending on whether a rationale can still be shown.
 */
package com.sylelor;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.sylelor.activity.GameActivity;
import com.sylelor.nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Permissions for the game. */
@RunWith(RobolectricTestRunner.class)
public class GSPermissionTest {

    /**
     * One-element result arrays, matching the single permission each request names.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    @Test
    public void gameRequestsAreAnsweredUnderTheirRandomCodes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameActivity game = GameRun.launch().get();

        GameRun.jni(GSPermission.class, "toJavaRequestPermission", 2);
        PermissionsRequest camera = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
        // Granted in the shadow before the result arrives, so the later status read sees camera as
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        game.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, GRANTED);

        GameRun.jni(GSPermission.class, "toJavaRequestPermission", 1);
        PermissionsRequest mic = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, mic.requestedPermissions);
        // With a rationale still allowed, the denial is soft: the game gets -1 and a toast is
        // shown instead of the settings screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        game.onRequestPermissionsResult(mic.requestCode, mic.requestedPermissions, DENIED);

        // The second argument is the new state: 1 for the granted camera, -1 for the soft-denied
        // microphone.
        assertEquals("[GSPermission.nativePermissionChange[2, 1], GSPermission.nativePermissionChange[1, -1]]",
                NativeGame.calls("GSPermission.nativePermissionChange").toString());
        assertEquals("[GSPermission.nativeRequestPermissionDone[2, true], GSPermission.nativeRequestPermissionDone[1, false]]",
                NativeGame.calls("GSPermission.nativeRequestPermissionDone").toString());
        assertEquals(game.getString(com.zentefen.ToolBox.R.string.permission_record_audio_denied), ShadowToast.getTextOfLatestToast());
        // Status reflects the current grant: 1 for camera, 0 for the microphone that was never
        // granted.
        assertEquals(1, (int) GameRun.jni(GSPermission.class, "getPermissionStatus", 2));
        assertEquals(0, (int) GameRun.jni(GSPermission.class, "getPermissionStatus", 1));
    }

    @Test
    public void heldUnknownAndForeignCodesAndPermanentDenial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameActivity game = GameRun.launch().get();

        // Held: answered at once, nothing asked. NONE and out of range: nothing at all.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Id 3 is already held and answers true at once; ids 0 and 7 produce neither a request nor
        // a callback.
        GameRun.jni(GSPermission.class, "toJavaRequestPermission", 3);
        GameRun.jni(GSPermission.class, "toJavaRequestPermission", 0);
        GameRun.jni(GSPermission.class, "toJavaRequestPermission", 7);
        assertNull(shadowOf(game).getLastRequestedPermission());
        assertEquals("[GSPermission.nativeRequestPermissionDone[3, true]]",
                NativeGame.calls("GSPermission.nativeRequestPermissionDone").toString());
        assertEquals(0, (int) GameRun.jni(GSPermission.class, "getPermissionStatus", 0));

        // A GSPermissionEnum code: the game hears the change, then the owner of the code gets it.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        game.onRequestPermissionsResult(GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSCaptureToAlbum.ordinal(), storage, GRANTED);
        game.onRequestPermissionsResult(GSPermissionEnum.CAMERA_RECORD.ordinal(), new String[]{Manifest.permission.CAMERA}, GRANTED);
        // The helper's forwarded answer is recorded only after the looper runs.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("[GSCaptureToAlbum.checkPermission[true]]", NativeGame.calls("GSCaptureToAlbum.checkPermission").toString());
        assertEquals("[GSPermission.nativePermissionChange[2, 1]]", NativeGame.calls("GSPermission.nativePermissionChange").toString());

        // Denied for good (no rationale any more): the settings screen, no toast.
        GameRun.jni(GSPermission.class, "toJavaRequestPermission", 1);
        PermissionsRequest mic = shadowOf(game).getLastRequestedPermission();
        // No rationale is allowed in this run, so the denial counts as permanent and leads to the
        // settings activity.
        game.onRequestPermissionsResult(mic.requestCode, mic.requestedPermissions, DENIED);
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity",
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());
    }
}
