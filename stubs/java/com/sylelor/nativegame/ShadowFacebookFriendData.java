/* Stand-in for the game's native library: Robolectric shadow of com.zentefen.texas.Data.FacebookFriendData's native methods (see NativeGame). */
package com.sylelor.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(com.zentefen.texas.Data.FacebookFriendData.class)
public class ShadowFacebookFriendData {
    @Implementation
    protected static void processKeyValue(int iKey, String strValue) {
        NativeGame.record("FacebookFriendData.processKeyValue", iKey, strValue);
    }

    @Implementation
    protected static void setFriendList(String strJSON) {
        NativeGame.record("FacebookFriendData.setFriendList", strJSON);
    }
}
