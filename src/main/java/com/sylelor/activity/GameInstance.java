/*
 * A process-wide singleton that routes Android Handler messages to a pluggable callback and keeps
 * one purchase string in private SharedPreferences. Callers post to getHandler(), and
 * handleMessage forwards each message to whatever processor setMessageProcessor installed, so that
 * processor has to be set before messages are dispatched. On save, purchase data is Base64-encoded
 * and then passed through GSAccount encryption; loading reverses both steps. ZenteFenMessages
 * turns integer message codes into constants by their ordinal position.
 */
package com.sylelor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylelor.GSAccount;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSPurchase;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;

import java.util.HashMap;

public class GameInstance implements Handler.Callback{
    private static final String TAG = "GameInstance";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_LOG = DEBUG;
    public static String NOTIFY_ID_STRING = "";


	private static GameInstance sharedInstance;
    private Handler handler = new Handler(this);    //用handler cache住本instance, 才不會常常拿不到同一個handler
	private Handler.Callback messageProcessor = null;
    public static final int ACTIVITY_IAB_REQUEST_CODE = 53551106;

    public static final String SP_KEY_PURCHASE = "p";

    /**
     * The instance is created lazily, once, under the class lock; later calls skip the lock and
     * return the cached object.
     */
    static public GameInstance getSharedInstance(){
		if(sharedInstance == null){
			synchronized (GameInstance.class) {
				if(sharedInstance == null){
					sharedInstance = new GameInstance();
				}
			}
		}
		return sharedInstance;
	}

	private GameInstance(){
	}

    /**
     * The preferences file is named by the container bundle ID and opened through the context held
     * by GSGameInstance, so that context must already be set.
     */
    public SharedPreferences getSharedPreferences() {
        return GSGameInstance.getSharedInstance().getContext().getSharedPreferences(GSDeviceInfo.getContainerBundleID(), Context.MODE_PRIVATE);
    }

	final public Handler getHandler(){
	    return handler;
	}

	/**
	 * Replaces any earlier processor; only the latest one receives messages.
	 */
	public void setMessageProcessor(Handler.Callback messageProcessor){
		this.messageProcessor = messageProcessor;
	}

	/** ZenteFenMessages 做項目增加 **/
	static public enum ZenteFenMessages {
	    PURCHASE_PROGRESS_SHOW,
        PURCHASE_GOOGLE_IAB_SETUP,
        PURCHASE_GOOGLE_IAB_RESULT,
        PURCHASE_GOOGLE_IAB_START,
        PURCHASE_GOOGLE_IAB_CONSUME,
        //以上為非Js發起的訊息, 以下為Js發起
        PURCHASE_JSCMD_BROWSER,
        PURCHASE_JSCMD_SET_MONEY,
        PURCHASE_JSCMD_SMSAPP,
        PURCHASE_JSCMD_WEB_PURCHASE_RESULT,
        PURCHASE_JSCMD_GOOGLE_IAB,
        PURCHASE_JSCMD_DEL_PURCHASE,
        PURCHASE_JSCMD_CONSUME_PURCHASE,
        PURCHASE_JSCMD_GO_PLAY,
        PURCHASE_JSCMD_REQUEST_DRT,
        PURCHASE_JSCMD_AUTO_FETSMS,
        PURCHASE_CLOSE_POPWINDOW,
        PURCHASE_OPEN_TEACHWINDOW,
        PURCHASE_SHOW_EXIT_DIALOG,

	    ZENTEFEN_MESSAGES_NULL;
	    /**
	     * Looks up the constant by ordinal, so the declaration order above is the integer
	     * protocol. For example, 0 gives PURCHASE_PROGRESS_SHOW, while 100 or -1 go out of range
	     * and give ZENTEFEN_MESSAGES_NULL.
	     */
	    static public ZenteFenMessages valueOf(int value) {
	        ZenteFenMessages msg;
	        try{
	            msg = ZenteFenMessages.values()[value];
	        } catch(ArrayIndexOutOfBoundsException ex) {
	            msg = ZENTEFEN_MESSAGES_NULL;
	        }
	        return msg;
	    }
	}
	  
	/**
	 * If the processor throws, or none has been set, the exception is printed and false is
	 * returned, which tells the Handler the message was not consumed.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			return messageProcessor.handleMessage(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public void onDestroy() {
    }

    /**
     * DEBUG_LOG is the compile-time constant DEBUG, which is false here, so nothing is printed.
     */
    public static void Log(int priority, String msg){
        if (DEBUG_LOG) {
            Log.println(priority, TAG, msg);
        }
    }

    /**
     * Reverses savePurchaseData: it reads key "p", decrypts the value, then Base64-decodes it. Any
     * exception along the way leaves the result null.
     */
    public String loadPurchaseData() {
        SharedPreferences sharedPrefs = getSharedPreferences();
        String storedStr = sharedPrefs.getString(SP_KEY_PURCHASE, null);
        String dataStr = null;
        try {
            // The coder's map type is switched only for this decode and restored in finally, so
            // other Base64Coder users see the default mapping.
            Base64Coder.setMapType(true);
            String decryptedStr = GSAccount.decryptString(storedStr);
            if (decryptedStr != null)
                dataStr = Base64Coder.decodeString(decryptedStr);
        } catch (Exception t) {
        } finally {
            Base64Coder.setMapType(false);
        }

        Log(Log.DEBUG, String.format("loadPurchaseData : %s", dataStr));
        return dataStr;
    }

    public void savePurchaseData(String dataStr) {
        SharedPreferences sharedPrefs = getSharedPreferences();
        // A null or empty input clears the entry to an empty string rather than encrypting it.
        if (dataStr == null || dataStr.length() == 0) {
            sharedPrefs.edit().putString(SP_KEY_PURCHASE, "").commit();
            return;
        }
        // Uses the same map type as loadPurchaseData, so the encoding round-trips.
        Base64Coder.setMapType(true);
        String encodedStr = Base64Coder.encodeString(dataStr);
        String encryptedStr = null;
        try {
            encryptedStr = GSAccount.encryptString(encodedStr);
        } catch (Exception t) {
        }
        Base64Coder.setMapType(false);
        // If encryption threw, encryptedStr is still null and that null is what gets stored.
        sharedPrefs.edit().putString(SP_KEY_PURCHASE, encryptedStr).commit();
        Log(Log.DEBUG, String.format("savePurchaseData : %s", dataStr));
    }

    private static int getPaymentBit_() {
        return GameInstance.getSharedInstance().getPaymentBit();
    }

    /**
     * The base value is 8, plus 1 when V3 is enabled, so the result is 9 with V3 on and 8 with it
     * off.
     */
    public int getPaymentBit() {
        int ret = 8;
        if (GSPurchase.getInstance().getV3Enable())
            ret += 1;
        return ret;
    }


    public static HashMap<String, String> getInstallReferrerValues() {
        return ZenteFenInstallReferrer.getInstallReferrerValues(GSGameInstance.getSharedInstance().getContext());
    }

    /**
     * Returns the "enc" value from the install referrer map, or an empty string when that key is
     * absent.
     */
    public String getInstallReferrerEnc() {
        String ref = getInstallReferrerValues().get("enc");
        if (ref == null)
            ref = "";
        return ref;
    }

}
