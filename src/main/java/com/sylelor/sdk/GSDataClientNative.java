/*
 * Passes string-based calls on to GSDataClient. Most methods log their input, decode the JSON
 * argument with Utils.JSONDecode, cast the result to a Map and call the matching GSDataClient
 * method. Every method catches Exception, so a bad JSON string, a decoded value that is not a Map,
 * or a failure inside GSDataClient never reaches the caller. Most report the failure through
 * Utils.sendErrorLog with a label or the raw input; a few drop it silently. The shorter event
 * overloads delegate to fuller ones, passing null for no custom parameters, and endEvent counts
 * duration by default.
 */
package com.sylelor.sdk;

import com.sylelor.sdk.misc.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK NDK使用接口
 */
public class GSDataClientNative {

    /**
     * 追蹤自訂事件
     * 無自訂參數
     * @param name 自訂事件名
     */
    public static void addEvent(String name) {
        try {
            // Passing null takes the branch in the two-argument overload that skips decoding, so
            // GSDataClient.addEvent receives a null map.
            addEvent(name, null);
        } catch (Exception e) {
            Utils.sendErrorLog(e, "GSDataClientNative addEvent");
        }
    }

    /**
     * 追蹤自訂事件
     * 含自訂參數 (JSON字串格式)
     * @param name 自訂事件名
     * @param eventLogJsonString 自訂參數 (若為null則無自訂參數)
     */
    public static void addEvent(String name, String eventLogJsonString) {
        try {
            // Only a non-null string is decoded. A decoded value that is not a Map fails the cast,
            // and the ClassCastException is caught and logged below instead of thrown.
            GSDataClient.addEvent(name, (eventLogJsonString == null ? null : (Map<String, Object>) Utils.JSONDecode(eventLogJsonString)));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "ClientGSDataClientNativeNative addEvent with JSON");
        }
    }

    /**
     * 自算時間自訂事件開始
     * @param name 自訂事件名
     */
    public static void startEvent(String name)
    {
        try {
            // Delegates with null, so the event starts without custom parameters.
            startEvent(name, null);
        } catch (Exception e) {
            Utils.sendErrorLog(e, "GSDataClientNative startEvent");
        }
    }

    /**
     * 自算時間自訂事件開始
     * @param name 自訂事件名
     * @param eventLogJsonString 自訂參數 (若為null則無自訂參數)
     */
    public static void startEvent(String name, String eventLogJsonString)
    {
        try {
            // Decodes the same way as addEvent; a non-Map result throws at the cast and is logged
            // below.
            GSDataClient.startEvent(name, (eventLogJsonString == null ? null : (Map<String, Object>) Utils.JSONDecode(eventLogJsonString)));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "GSDataClientNative startEvent with JSON");
        }
    }

    /**
     * 自算時間自訂事件結束
     * @param name 自訂事件名
     */
    public static void endEvent(String name)
    {
        try {
            // Passes null parameters, and the next overload adds true, so endEvent(name) ends the
            // event with its duration counted.
            endEvent(name,null);
        } catch (Exception e) {
            Utils.sendErrorLog(e, "GSDataClientNative endEvent only name");
        }
    }

    /**
     * 自算時間自訂事件結束
     * @param name 自訂事件名
     * @param eventLog 自訂參數 (若為null則無自訂參數)
     */
    public static void endEvent(String name, Map<String,Object> eventLog)
    {
        try {
            // Duration counting defaults to true; call the three-argument form with false to end
            // the event without updating it.
            endEvent(name, eventLog, true);
        } catch (Exception e) {
            Utils.sendErrorLog(e, "GSDataClientNative endEvent name eventLog");
        }
    }

    /**
     * 自算時間自訂事件結束
     * @param name 自訂事件名
     * @param eventLog 自訂參數 (若為null則無自訂參數)
     * @param isUpdateDuration 是否統計時間
     */
    public static void endEvent(String name, Map<String,Object> eventLog, Boolean isUpdateDuration)
    {
        try {
            // Unlike addEvent and startEvent, the parameters already arrive as a Map, so nothing
            // is decoded here.
            GSDataClient.endEvent(name, eventLog, isUpdateDuration);
        } catch (Exception e) {
            Utils.sendErrorLog(e, "GSDataClientNative endEvent  name eventLog isUpdateDuration");
        }
    }

    /**
     * 設定玩家登入資訊
     * @param jsonString 登入資訊 (JSON字串格式)
     */
    private static void setLogin(String jsonString)
    {
        try {
            // The raw JSON is logged before decoding, so it appears in the log even when decoding
            // or login then fails.
            Utils.Log(android.util.Log.INFO, "setLogin : " + jsonString);
            // A decoded value that is not a Map fails the cast, and the raw string goes to
            // sendErrorLog instead of a login being recorded.
            GSDataClient.login((Map<String, Object>) Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setLogin : " + jsonString);
        }
    }

    /**
     * @deprecated
     * 設定玩家登入帳號
     */
    private static void setLoginAccount(String account) {
        try {
            Utils.Log(android.util.Log.INFO, "@deprecated -- setLoginAccount : " + account);
            Map<String, Object> login = new HashMap<String, Object>();
            // The login map holds only the account entry, so GSDataClient.login receives no other
            // login fields.
            login.put("account", account);
            GSDataClient.login(login);
        } catch (Exception e) {
        }
    }

    /**
     * 設定玩家登出
     */
    private static void setLogout() {
        try {
            Utils.Log(android.util.Log.INFO, "setLogout");
            // Always passes true to logout; any failure is swallowed without an error log.
            GSDataClient.logout(true);
        } catch (Exception e) {
        }
    }

    /**
     * 設定房間開始
     * @param jsonString
     */
    private static void setRoomID(String jsonString)
    {
        try {
            Utils.Log(android.util.Log.INFO, "setRoomID : " + jsonString);
            GSDataClient.gameStart((Map<String, Object>) Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setRoomID : " + jsonString);
        }
    }

    /**
     * 結束遊戲
     * @ jsonString
     */
    private static void setGameFinish(String jsonString) {
        try {
            Utils.Log(android.util.Log.INFO, "setGameFinish : " + jsonString);
            GSDataClient.gameFinish((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setGameFinish : " + jsonString);
        }
    }

    /**
     * 21點重新連線
     * @ jsonString
     */
    private static void setCasino21Reconnect(String jsonString) {
        try {
            Utils.Log(android.util.Log.INFO, "setCasinoReconnect : " + jsonString);
            // Reports through casino21Reconnect, which setCasinoReconnect also calls, but this
            // variant logs failures with the raw string.
            GSDataClient.casino21Reconnect((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setCasino21Reconnect : " + jsonString);
        }
    }

    /**
     * 小丑賭注回報
     * @ jsonString
     */
    private static void setCasinoBet(String jsonString) {
        try {
            Utils.Log(android.util.Log.INFO, "setCasinoBet : " + jsonString);
            GSDataClient.casinoBet((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setCasinoBet : " + jsonString);
        }
    }

    /**
     * 小丑 + 21 回合結束
     * @ jsonString
     */
    private static void setCasinoPatch(String jsonString) {
        try {
            Utils.Log(android.util.Log.INFO, "setCasinoPatch : " + jsonString);
            GSDataClient.casinoPatch((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setCasinoPatch : " + jsonString);
        }
    }

    /**
     * 小丑 + 21 離開事件
     * @ jsonString
     */
    private static void setCasinoFinish(String jsonString) {
        try {
            Utils.Log(android.util.Log.INFO, "setCasinoFinish : " + jsonString);
            GSDataClient.casinoFinish((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setCasinoFinish : " + jsonString);
        }
    }

    /**
     * 進入小遊戲 (無參數)
     */
    private static void setMiniGameEnter() {
        try {
            Utils.Log(android.util.Log.INFO, "setMiniGameEnter IN");
            // The no-argument form passes null, which the next overload hands to miniGameEnter
            // without decoding.
            setMiniGameEnter(null);
        } catch (Exception e) {
        }
    }

    /**
     * 進入小遊戲
     * @ jsonString
     */
    private static void setMiniGameEnter(String jsonString) {
        try {
            Utils.Log(android.util.Log.INFO, "setMiniGameEnter : " + jsonString);
            GSDataClient.miniGameEnter(jsonString == null ? null : (Map<String, Object>) Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setMiniGameEnter : " + jsonString);
        }
    }

    /**
     * 結束小遊戲
     * @ jsonString
     */
    private static void setMiniGameFinish(String jsonString) {
        try {
            Utils.Log(android.util.Log.INFO, "setMiniGameFinish : " + jsonString);
            GSDataClient.miniGameFinish((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setMiniGameFinish : " + jsonString);
        }
    }

    /**
     * 從賭場返回遊戲
     */
    private static void setCasinoPopToGame() {
        try {
            Utils.Log(android.util.Log.INFO, "casinoPopToGame");
            GSDataClient.casinoPopToGame();
        } catch (Exception e) {
        }
    }

    /**
     * 支付回報
     * @ jsonString
     */
    public static void setPurchase(String jsonString) {
        try {
            Utils.Log(android.util.Log.INFO, "setPurchase : " + jsonString);
            // GSSylelorSDK.setPurchase forwards here after adding the game state fields and
            // removing "cmd".
            GSDataClient.onPurchase((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            // A purchase that fails to decode or record is logged here with its full JSON text.
            Utils.sendErrorLog(e, "setPurchase : " + jsonString);
        }
    }

    /**
     * 紀錄進入場景的名字和參數
     * @ jsonString
     */
    private static void setScreenStart(String jsonString)
    {
        try {
            Utils.Log(android.util.Log.INFO, "setScreenStart : " + jsonString);
            GSDataClient.screenStart((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setScreenStart : " + jsonString);
        }
    }

    /**
     * 紀錄離開場景的名字和參數
     * @ jsonString
     */
    private static void setScreenEnd(String jsonString)
    {
        try {
            Utils.Log(android.util.Log.INFO, "setScreenEnd : " + jsonString);
            GSDataClient.screenEnd((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
            Utils.sendErrorLog(e, "setScreenEnd : " + jsonString);
        }
    }

    /**
     * 紀錄Lost Connection事件
     */
    public static void setLostConnection()
    {
        try {
            Utils.Log(android.util.Log.INFO, "setLostConnection");
            // Records a fixed event name with no parameters by calling GSDataClient.addEvent
            // directly, without the wrappers above, and drops any failure silently.
            GSDataClient.addEvent("lost_connection");
        } catch (Exception e) {
        }
    }

    /**
     * @deprecated 進入場景
     */
    private static void setSceneStartName(String name)
    {
        try {
            Utils.Log(android.util.Log.INFO, "@deprecated -- setSceneStartName : " + name);
            GSDataClient.sceneStart(name);
        } catch (Exception e) { }
    }

    /**
     * @deprecated 結束場景
     */
    private static void setSceneEnd()
    {
        try {
            Utils.Log(android.util.Log.INFO, "@deprecated -- setSceneEnd");
            GSDataClient.sceneEnd();
        } catch (Exception e) { }
    }

    /**
     * 設定支付事件結果
     * @param flag 1為完成付款；0為取消付款
     */
    public static void setPurchaseFlag(int flag)
    {
        // Values other than 1 and 0, such as 2 or -1, record no event; each case swallows its own
        // failure without logging.
        switch (flag) {
            //完成付款
            case 1:
                try {
                    GSDataClient.addEvent("purchase");
                } catch (Exception e) {}
                break;
            //取消付款
            case 0:
                try {
                    GSDataClient.addEvent("purchase_cancel");
                } catch (Exception e) {}
                break;
            default:
                break;
        }
    }

    /**
     * @deprecated
     */
    private static void setCasinoReconnect(String jsonString) {
        try {
            Utils.Log(android.util.Log.INFO, "@deprecated -- setCasinoReconnect : " + jsonString);
            // Makes the same GSDataClient call as setCasino21Reconnect, but a failure here is not
            // reported.
            GSDataClient.casino21Reconnect((Map<String, Object>)Utils.JSONDecode(jsonString));
        } catch (Exception e) {
        }
    }
}
