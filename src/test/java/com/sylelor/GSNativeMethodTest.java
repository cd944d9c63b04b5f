/*
 * Checks that the update dialog raised through the game's needUpdateGame call takes its button
 * labels from app resources by default, and asks the game for each label through
 * getNativeLocalizedString only while GSNativeMethod.s_UseNativeLocalizedString is set.
 */
package com.sylelor;

import android.app.AlertDialog;

import com.sylelor.activity.GameActivity;
import com.sylelor.nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;

/** Localized text, read on the update dialog the game asks for. */
@RunWith(RobolectricTestRunner.class)
public class GSNativeMethodTest {

    @Test
    public void localizedTextComesFromTheGameOnlyWhenFlagged() throws Exception {
        GameActivity game = GameRun.launch().get();
        String[] update = {"title", "message", "https://info.example/"};
        try {
            GameRun.jni(GSDeviceInfo.class, "needUpdateGame", (Object) update);
            AlertDialog plain = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(game.getString(com.zentefen.ToolBox.R.string.zentefen_update_dialog_confirm),
                    plain.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // No call to the game in the default mode.
            assertEquals(0, NativeGame.calls("GSNativeMethod.getNativeLocalizedString").size());

            // The flag is a static shared with every other test, hence the finally block that
            // resets it.
            GSNativeMethod.s_UseNativeLocalizedString = true;
            GameRun.jni(GSDeviceInfo.class, "needUpdateGame", (Object) update);
            AlertDialog localized = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The recorded calls below show these same texts were passed to the game as keys, so
            // the labels equal the keys it answered for.
            assertEquals("更新", localized.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("教學", localized.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            assertEquals("[GSNativeMethod.getNativeLocalizedString[更新], GSNativeMethod.getNativeLocalizedString[教學]]",
                    NativeGame.calls("GSNativeMethod.getNativeLocalizedString").toString());
        } finally {
            GSNativeMethod.s_UseNativeLocalizedString = false;
        }
    }
}
