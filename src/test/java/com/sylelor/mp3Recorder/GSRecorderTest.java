/*
 * Tests GSRecorder, which records microphone PCM to an MP3 file, tells the game when the file is
 * written, and plays a file back. setUp sets Robolectric's AudioRecord source to a generated tone
 * delivered at about 10 ms per buffer, counts every read, and launches the game. The tests start
 * recording through JNI, with permission or after a later grant, then stop it and wait for the
 * nativeNotifyWriteMp3File call. recordAndStop then walks the file frame by frame to check that it
 * holds only whole frames of the expected format.
 */
package com.sylelor.mp3Recorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.SoundPool;

import com.sylelor.GSPermissionEnum;
import com.sylelor.GameRun;
import com.sylelor.activity.GameActivity;
import com.sylelor.nativegame.NativeGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recorder: microphone PCM to an MP3 file, the game told when it is written; playback. */
@RunWith(RobolectricTestRunner.class)
public class GSRecorderTest {

    /**
     * The count is raised on the recorder's reading thread and checked from the test thread, hence
     * the atomic counter.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private GameActivity game;
    private File mp3;

    @Before
    public void setUp() {
        // The microphone: a 440 Hz tone, one buffer about every 10 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample index persists across reads, so the sine wave continues from buffer to
            // buffer without restarting.
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    // Amplitude 8000 out of 32767, at 440 Hz, assuming 44100 samples per second.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                }
                reads.incrementAndGet();
                try {
                    // The 10 ms pause paces the source like a real microphone instead of filling
                    // buffers as fast as the recorder asks.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again, so a recorder thread that checks for
                    // interruption still sees it.
                    Thread.currentThread().interrupt();
                }
                // Every read fills the whole requested size.
                return size;
            }
        });
        game = GameRun.launch().get();
        mp3 = new File(game.getFilesDir(), "voice.mp3");
    }

    @After
    public void tearDown() {
        // Removes the source so a later test's AudioRecord does not get this tone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsTheMicrophoneToAnMp3FileAndPlaysIt() throws Exception {
        shadowOf(game).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission already granted, startRecord returns true and starts at once.
        assertEquals(true, GameRun.jni(GSRecorder.class, "startRecord", mp3.getPath(), 42L));
        recordAndStop(42L);

        GameRun.jni(GSRecorder.class, "playRecord", mp3.getPath());
        Field field = GSRecorder.class.getDeclaredField("soundpool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(GSRecorder.getInstance());
        // Reports the sound as loaded so SoundPool's load callback can start playback.
        shadowOf(pool).notifyPathLoaded(mp3.getPath(), true);
        assertTrue(shadowOf(pool).wasPathPlayed(mp3.getPath()));
    }

    @Test
    public void withoutPermissionTheGrantStartsRecording() throws Exception {
        // Without the permission, startRecord returns false and asks for it under the request code
        // RECORD_AUDIO.ordinal(). No buffer is read until the grant arrives.
        assertEquals(false, GameRun.jni(GSRecorder.class, "startRecord", mp3.getPath(), 7L));
        ShadowLooper.idleMainLooper();
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(GSPermissionEnum.RECORD_AUDIO.ordinal(), request.requestCode);
        assertEquals(0, reads.get());

        shadowOf(game).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivers the grant to the activity the way the system would, and recording is then
        // expected to begin.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        recordAndStop(7L);
    }

    @Test
    public void stopRightAfterStartEndsTheRecording() throws Exception {
        shadowOf(game).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GameRun.jni(GSRecorder.class, "startRecord", mp3.getPath(), 9L);
        GameRun.jni(GSRecorder.class, "stopRecord");
        GameRun.until(() -> !NativeGame.calls("GSRecorder.nativeNotifyWriteMp3File").isEmpty());
        // Even a stop right after start must write the file and report (1, 9) to the game.
        assertEquals(Arrays.asList(1, 9L), NativeGame.calls("GSRecorder.nativeNotifyWriteMp3File").get(0).args);
    }

    /** Lets the microphone deliver some buffers, stops, and checks the game's notice and the file. */
    private void recordAndStop(long handle) throws Exception {
        // Waits for at least ten buffers, about 100 ms of audio, so the encoder gets some input
        // before the stop.
        GameRun.until(() -> reads.get() >= 10);
        GameRun.jni(GSRecorder.class, "stopRecord");
        GameRun.until(() -> !NativeGame.calls("GSRecorder.nativeNotifyWriteMp3File").isEmpty());
        // The game is told once, with 1 and the same handle given to startRecord.
        assertEquals(Arrays.asList(1, handle), NativeGame.calls("GSRecorder.nativeNotifyWriteMp3File").get(0).args);

        // Whole MPEG-1 Layer III frames (sync 0xFFE, 32 kbps, 44.1 kHz) up to the end of the file.
        byte[] data = Files.readAllBytes(mp3.toPath());
        int frames = 0;
        int at = 0;
        while (at + 4 <= data.length) {
            int header = (data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | (data[at + 3] & 0xFF);
            // The top 11 bits of each frame header must all be set, which is the MPEG frame sync.
            assertEquals("frame sync at " + at, 0xFFE00000, header & 0xFFE00000);
            // Packs the version and layer bits (bits 17 to 20), the bitrate index (bits 12 to 15)
            // and the sample rate index (bits 10 and 11) into 0xD10, which stands for MPEG-1,
            // Layer III, bitrate index 1 and sample rate index 0.
            assertEquals("MPEG-1 Layer III, 32 kbps, 44.1 kHz", 0xD10, ((header >>> 17) & 0xF) << 8 | ((header >>> 12) & 0xF) << 4 | (header >>> 10) & 3);
            // Layer III frame length is 144 × bitrate ÷ sample rate plus the padding bit. 144 ×
            // 32000 / 44100 truncates to 104, so each frame takes 104 or 105 bytes.
            at += 144 * 32000 / 44100 + ((header >>> 9) & 1);
            frames++;
        }
        // The last frame must end exactly at the end of the file, with no partial frame or
        // trailing bytes.
        assertEquals(data.length, at);
        assertTrue(frames > 10);
    }
}
