/*
 * Tests voice chat audio handling, using GameRun.jni for the static entry points and Robolectric's
 * AudioManager and permission shadows. One test checks that the audio mode and speaker state
 * before prepareAudio come back after closeAudio, and that a wired headset turns the speaker off
 * in between. The other runs startCheckPermission through denial, grant and an already-held state,
 * and checks each result the game receives.
 */
package com.sylelor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.sylelor.activity.GameActivity;
import com.sylelor.nativegame.NativeGame;
import com.vivox.sdk.JniHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice chat audio. */
@RunWith(RobolectricTestRunner.class)
public class GSVoiceChatTest {

    @Test
    public void prepareAndCloseRestoreAudioAndWiredHeadsetTurnsSpeakerOff() throws Exception {
        GameActivity game = GameRun.launch().get();
        AudioManager am = game.getSystemService(AudioManager.class);
        // A mode and speaker state that differ from what prepareAudio sets, so closeAudio has
        // something visible to restore.
        am.setMode(AudioManager.MODE_RINGTONE);
        am.setSpeakerphoneOn(true);

        GameRun.jni(GSVoiceChat.class, "init");
        assertTrue(GameRun.jni(GSVoiceChat.class, "getSupportVoiceChat"));
        // init records exactly one native library load.
        assertEquals("[vivox-sdk]", JniHelpers.initLibraries.toString());

        GameRun.jni(GSVoiceChat.class, "prepareAudio");
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        // A state extra of 1 reports a plugged headset.
        game.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertFalse(am.isSpeakerphoneOn());

        GameRun.jni(GSVoiceChat.class, "closeAudio");
        ShadowLooper.idleMainLooper();
        // closeAudio brings back the ringtone mode and speaker set before prepareAudio, not the
        // speaker-off state the headset caused.
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
    }

    @Test
    public void permissionCheckTellsGameHeldGrantedAndDenied() throws Exception {
        GameActivity game = GameRun.launch().get();
        String[] mic = {Manifest.permission.RECORD_AUDIO};

        // The request code is the ordinal of RECORD_AUDIO_FOR_VOICE, which is how the result is
        // routed back.
        GameRun.jni(GSVoiceChat.class, "startCheckPermission");
        PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(GSPermissionEnum.RECORD_AUDIO_FOR_VOICE.ordinal(), asked.requestCode);
        // With a rationale allowed, a denial is answered with the denial toast checked below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(mic[0], true);
        game.onRequestPermissionsResult(asked.requestCode, mic, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(game.getString(com.zentefen.ToolBox.R.string.permission_record_audio_denied), ShadowToast.getTextOfLatestToast());

        GameRun.jni(GSVoiceChat.class, "startCheckPermission");
        asked = shadowOf(game).getLastRequestedPermission();
        // The grant is applied to the shadow as well, so the third check finds the permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mic);
        game.onRequestPermissionsResult(asked.requestCode, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        GameRun.jni(GSVoiceChat.class, "startCheckPermission");
        // The third result is delivered through the looper, so it must run before the recorded
        // calls are read.
        ShadowLooper.idleMainLooper();

        // Results arrive in order: denied, granted, then already held.
        assertEquals("[GSVoiceChat.checkPermission[false], GSVoiceChat.checkPermission[true], GSVoiceChat.checkPermission[true]]",
                NativeGame.calls("GSVoiceChat.checkPermission").toString());
    }
}
