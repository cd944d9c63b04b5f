/* Stand-in for the game's native library: Robolectric shadow of com.zentefen.texas.Data.ProfileData's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Setters and notifications are only logged through NativeGame.record; getSessionKey reads the
 * same sessionKey setting as ShadowGSAccount, while the old Facebook session key and the account
 * are always empty strings.
 */
@Implements(com.zentefen.texas.Data.ProfileData.class)
public class ShadowProfileData {
    @Implementation
    protected static void processKeyValue(int iKey, String value) {
        NativeGame.record("ProfileData.processKeyValue", iKey, value);
    }

    @Implementation
    protected static void setSessionKey(String sessionkey) {
        NativeGame.record("ProfileData.setSessionKey", sessionkey);
    }

    @Implementation
    protected static void setTMoney(long value) {
        NativeGame.record("ProfileData.setTMoney", value);
    }

    @Implementation
    protected static void datePickerChange(String strDate) {
        NativeGame.record("ProfileData.datePickerChange", strDate);
    }

    @Implementation
    protected static void countryChange(String strCountry) {
        NativeGame.record("ProfileData.countryChange", strCountry);
    }

    @Implementation
    protected static void goQuickPlay() {
        NativeGame.record("ProfileData.goQuickPlay");
    }

    @Implementation
    protected static void getVerifySMS(String strCode) {
        NativeGame.record("ProfileData.getVerifySMS", strCode);
    }

    @Implementation
    protected static void postNotificationMessage(String message) {
        NativeGame.record("ProfileData.postNotificationMessage", message);
    }

    @Implementation
    protected static void postNotificationMessageWithValue(String message, String value) {
        NativeGame.record("ProfileData.postNotificationMessageWithValue", message, value);
    }

    @Implementation
    protected static String getSessionKey() {
        NativeGame.record("ProfileData.getSessionKey");
        return NativeGame.setting("sessionKey", "session-key");
    }

    @Implementation
    protected static String getFaceBookOldSessionKey() {
        NativeGame.record("ProfileData.getFaceBookOldSessionKey");
        return "";
    }

    @Implementation
    protected static String getAccount() {
        NativeGame.record("ProfileData.getAccount");
        return "";
    }
}
