/*
 * Hosts a purchase web page in a WebView and bridges it to native billing, SMS and game
 * notifications. The page calls runOnAndroidJavaScript on the object registered as "zentefen".
 * Each JSON command is posted as a ZenteFenMessages message on the GameInstance handler, and
 * handleMessage acts on those messages: it starts or consumes in-app billing through
 * PurchaseIabHelper, loads callback URLs, shows dialogs or listens for SMS. Billing results arrive
 * as PURCHASE_GOOGLE_IAB_RESULT and are turned into URLs from the callbacks stored at
 * PURCHASE_GOOGLE_IAB_START, so START must come first. mWebView is created by recreateWebView
 * through setWebViewMargins, and that has to happen before any load or message touches it.
 */
package com.zentefen.texas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelor.GSDeviceInfo;
import com.sylelor.android.ongtrumpoker.R;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.ZenteFenSMSReceiver;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.zentefen.texas.Communication.DataProcess;
import com.zentefen.texas.Communication.GetHost;
import com.zentefen.texas.Data.ProfileData;
import com.zentefen.texas.GameInstance.ZenteFenMessages;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLayout extends RelativeLayout 
							implements DialogInterface.OnCancelListener, 
							ZenteFenSMSReceiver.ZenteFenSMSReceiverObserver {
	private final static String TAG = "TAG_PurchaseLayout";
	private final static  boolean DEBUG_LOG_OF_PURCHASE = false;
	/**
	 * Matches the whole body. Group 1 is six or more digits with a whitespace character on each
	 * side. Because the leading part is greedy, the last such run wins: "a 111111 b 222222 c"
	 * gives " 222222 ", which getFetSMSVerifyCode trims to "222222".
	 */
	private static final Pattern FET_SMS_PATTERN = Pattern.compile("[\\s\\S]{0,}(\\s[0-9]{6,}\\s)[\\s\\S]{0,}");

	private RelativeLayout mContentView = null;     //the whole layout include the transparency background
	/**
	 * Null until recreateWebView builds it. Most handlers and loaders dereference it without a
	 * check.
	 */
	private GSWebView mWebView = null;
	/**
	 * Popup for a window the page opens through onCreateWindow; null when no such popup is shown.
	 */
	private GSWebViewPopupLayout mWebViewPopupLayout;
	/**
	 * Help popup opened by PURCHASE_OPEN_TEACHWINDOW; null when closed.
	 */
	private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;

	/**
	 * 40 dp in pixels. Popups use it as left and right padding and half of it as top and bottom
	 * padding.
	 */
	private int mWebViewPopupPadding;
	
	/**
	 * Shared by every alert in this class. It is not cancelable, so each alert closes only through
	 * its confirm button.
	 */
	private AlertDialog.Builder mAlertDialogBuilder;
	private Context mContext;
	private ProgressDialog mProgressDialog;
		
	/**
	 * URL prefix from "auto_fill_fetsms". The verification code read from an incoming SMS is
	 * appended to it and loaded.
	 */
	private String mFETSMSCallback;	
	private ZenteFenSMSReceiver mSMSReceiver;
	
	/**
	 * When null, PURCHASE_JSCMD_REQUEST_DRT sends an empty drt value.
	 */
	private String mDeviceReferenceToken; 

	/**
	 * Set by every webViewLoadURL. The first 100% progress after that replays any saved purchase
	 * data and then clears this flag.
	 */
	private boolean mIsFirstInWeb = false;
	
	private static final String MEASY_ACCOUNT = "YOUR_MEASY_ACCOUNT";
	private static final String MEASY_SERVICE_CODE  = "GS101";
	private static final String PAYPAL_APPID = "YOUR_PAYPAL_APP_ID"; 
	private static final String PAYPAL_LANG = "zh_TW";
	/**
	 * Static, so it is shared by all instances. checkMeasyEnable only ever sets it to true.
	 */
	public static boolean bMEASYEnable = false;
	
	/**
	 * Lets the first webViewLoadURL, or the first one after webviewGoHome, run even with an empty
	 * URL; later empty loads are ignored.
	 */
	private boolean mIsFirstWebLoad = true;

	/**
	 * Set when a purchase starts and read when its result arrives, so they always belong to the
	 * latest started purchase.
	 */
	private String mGoogleBillingSuccessCallback;
	private String mGoogleBillingFailCallback;
	private String mGoogleBillingNotifyCallback;
	
	public PurchaseLayout(Context context) {
		super(context);
		initialize(context);
	}
	
	public PurchaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public PurchaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Inflates the web layout into this view, builds the progress dialog and the alert builder,
	 * and leaves the layout hidden. The WebView itself is not created here.
	 */
	private void initialize(Context context) {
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);
	    
		mContext = context;
		mContentView = this;
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// For example, at a display density of 2.0 this gives 80 px.
		mWebViewPopupPadding =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40.0f,dm);
		
		mSMSReceiver = new ZenteFenSMSReceiver();
		
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(context.getString(R.string.zentefen_purchase_loading_content));
		// The progress dialog can be cancelled with back, and onCancel is called then.
		mProgressDialog.setOnCancelListener(this);
		
		mAlertDialogBuilder = new AlertDialog.Builder(context);
		mAlertDialogBuilder.setCancelable(false);
		
		mDeviceReferenceToken =null;
		
		checkMeasyEnable();
		setVisibility(GONE);
	}
	
	
	/**
	 * Enables the flag only when the SIM reports READY and SDK_INT is above 10. In any other case
	 * the current value is left as it is.
	 */
	public void checkMeasyEnable(){		
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		Log(Log.ERROR,"Sim.State :"+(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY?"YES":"NO"));
		Log(Log.ERROR,"Build.VERSION > 10 :"+(Build.VERSION.SDK_INT>10?"YES":"NO"));
		if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY && Build.VERSION.SDK_INT >10 ){
			bMEASYEnable =true;
		}

	}
	
	
	/**
	 * Any positive value hides the layout; zero or a negative value shows it. For example, 1 gives
	 * GONE and 0 gives VISIBLE.
	 */
	public void setIsVisible(int visibility) {
		if(visibility > 0) {
			setVisibility(GONE);
		}
		else {
			setVisibility(VISIBLE);
		}
	}
		
	public boolean getIsVisible() {
		boolean bRet = false;
		if(getVisibility() == VISIBLE) {
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * The first call creates the WebView, so this has to run before loading pages or handling
	 * messages. The cast holds because the view was added to this RelativeLayout.
	 */
	public void setWebViewMargins(float left, float top, float right, float bottom) {
		if(mWebView == null) {
			recreateWebView();
		}
		
		LayoutParams params = (LayoutParams) mWebView.getLayoutParams();
		params.setMargins((int)left, (int)top, (int)right, (int)bottom);
		mWebView.setLayoutParams(params);
		// Changing the margins also removes one open popup.
		closePopupWebView();		
	}
	
	// WebView.onResume/onPause are invoked by reflection
	public void onResume(){
		// If the call fails for any reason, including mWebView still being null, the exception is
		// ignored.
		try {
					Class.forName("android.webkit.WebView")
					.getMethod("onResume", (Class[]) null)
					.invoke(mWebView,(Object[]) null);
				} catch (Exception e) {}
	}
	
	public void onPause(){
		try {
					Class.forName("android.webkit.WebView")
					.getMethod("onPause", (Class[]) null)
					.invoke(mWebView, (Object[]) null);
				} catch (Exception e) {}
	}
		
	
	/**
	 * Releases the shared billing helper and stops SMS listening. The WebView is destroyed
	 * separately, in onDetachedFromWindow.
	 */
	public void onDestroy() {
		PurchaseIabHelper.getInstance(mContext).release();
		unregisterSMSReciever();
	}
	
    @Override
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	if (mWebView != null)
        {
            // mWebView keeps the destroyed instance. recreateWebView is what replaces it.
            mWebView.destroy();
        }
    }
    
	public void setUseWideViewPort(boolean useWideViewPort) {
		// Requires that setWebViewMargins has already created the WebView.
		mWebView.getSettings().setUseWideViewPort(useWideViewPort);
	}		
	
	/**
	 * Gives "7168" when the encrypted Sylelor download flag is set. Otherwise it gives "1" for a
	 * Google Play install and "2" for any other source.
	 */
	private String getIsAPKEnc() {
		return GSDeviceInfo.getEncIsDownloadFormSylelor()? "7168":
		   (GSDeviceInfo.getIsDownloadFromGooglePlay()? "1":"2");
	}

	/**
	 * Dispatches by lMsg.what, mapped back to a ZenteFenMessages value; lMsg.obj and arg1 depend
	 * on the case. Kinds not listed fall through untouched, and it returns true in every case.
	 */
	public boolean handleMessage(Message lMsg) {
		ZenteFenMessages msg = ZenteFenMessages.valueOf(lMsg.what);
		switch (msg) {
		case PURCHASE_PROGRESS_SHOW:
			// A nonzero arg1 shows the dialog and zero hides it. "request_drt" sends 1, and the
			// chrome client sends 0 after a full load.
			if(lMsg.arg1 != 0) 
				mProgressDialog.show();
			else
				mProgressDialog.dismiss();
			break;				
		case PURCHASE_GOOGLE_IAB_SETUP:
			PurchaseIabHelper.getInstance(mContext).setup();
			break;
		case PURCHASE_GOOGLE_IAB_START:
			
			// Purchase version 100 expects the AndroidPaymentParam built by "android_payment".
			// Other versions expect a raw JSON string.
			if(GameInstance.getPurchaseVersion() == 100){
				AndroidPaymentParam param = (AndroidPaymentParam) lMsg.obj;
				mGoogleBillingSuccessCallback = param.mSuccessUrl;
				mGoogleBillingFailCallback = param.mFailUrl;
				mGoogleBillingNotifyCallback = param.mNotifyUrl;
				PurchaseIabHelper.getInstance(mContext).buyItem(param.mProductId,param.mPayload);
				
			}else{
				String purchaseJSON = (String)lMsg.obj;
				String proudctID = ""; String payload = "";
				// Clears the old callbacks so a failed parse cannot reuse those of an earlier
				// purchase.
				mGoogleBillingSuccessCallback =""; mGoogleBillingFailCallback ="";
				boolean isJsonArray = false;
				try{
					//Add support JSONArray [cmd, productId, payload, success_callback, fail_callback]
					JSONArray json_array = new JSONArray(purchaseJSON);
					proudctID = json_array.getString(1);
					payload = json_array.getString(2);
					if(json_array.length() > 3){
						mGoogleBillingSuccessCallback = json_array.getString(3);
					}
					if(json_array.length() > 4){
						mGoogleBillingFailCallback = json_array.getString(4);
					}
					isJsonArray = true;
				}catch(JSONException e){ }
				
				// Falls back to an object with productId, payload, ret_url and fail_url. A missing
				// key stops parsing there, and the fields read before it keep their values.
				if(!isJsonArray){
					try {
						JSONObject json_object = new JSONObject(purchaseJSON);
						proudctID = json_object.getString("productId"); 
						payload=json_object.getString("payload");
						mGoogleBillingSuccessCallback=json_object.getString("ret_url");
						mGoogleBillingFailCallback=json_object.getString("fail_url");
					} catch (JSONException e) { }
				}
				// If both parses fail, buyItem is still called with empty strings.
				PurchaseIabHelper.getInstance(mContext).buyItem(proudctID,payload);
			}
			
			break;
		case PURCHASE_GOOGLE_IAB_CONSUME:
			// Version 100 receives the ZenteFenPurchase built by "consume_purchase"; other
			// versions receive a String.
			if(GameInstance.getPurchaseVersion() == 100){
				ZenteFenPurchase purchase = (ZenteFenPurchase) lMsg.obj;
				PurchaseIabHelper.getInstance(mContext).consumeItem(purchase);
				
			}else{
				String purchase = (String) lMsg.obj;
				PurchaseIabHelper.getInstance(mContext).consumeItem(purchase);
			}

			break;
		case PURCHASE_GOOGLE_IAB_RESULT:{
			if(GameInstance.getPurchaseVersion() == 100){
				String callback_url ="";
				// arg1 0 means failure and obj is a message. Any other value means success and obj
				// is the ZenteFenPurchase.
				if (lMsg.arg1 == 0) {
					String msg_content = (String) lMsg.obj;
					if(PurchaseIabHelper.getInstance(mContext).getV3Enable()){
						// With V3 the fail callback must already end in a query separator, because
						// "success=0" is appended directly. For a callback "F" the result is
						// "Fsuccess=0&msg=...&rnd=...".
						callback_url = String.format(Locale.ENGLISH, "%s"+"success=0"
								+"&msg=%s&rnd=%d",mGoogleBillingFailCallback, 
													URLEncoder.encode(msg_content),GameRandom.getIntRandomZeroTo(50000));	
					}else{
						callback_url = String.format(Locale.ENGLISH, "%s"+"?success=0"
																		+"&msg=%s&rnd=%d",mGoogleBillingFailCallback, 
							URLEncoder.encode(msg_content),GameRandom.getIntRandomZeroTo(50000));
					}
				} else {
					ZenteFenPurchase googlePurchase = (ZenteFenPurchase) lMsg.obj;
					String purchase_data= PurchaseIabHelper.getInstance(mContext).generateIabPurchase(googlePurchase.getOriginalJson()
							,googlePurchase.getSignature());
					
					if(PurchaseIabHelper.getInstance(mContext).getV3Enable()){
						callback_url = String.format(Locale.ENGLISH,"%s"+"?%s&PSKEY=%s&rnd=%d&token=%s",
								mGoogleBillingSuccessCallback, 
								purchase_data, ProfileData.getSessionKey(),
								GameRandom.getIntRandomZeroTo(50000),googlePurchase.getToken());
						
						// Kept so the result can be replayed after the page reloads;
						// "del_purchase" clears it.
						GameInstance.getSharedInstance().savePurchaseData(purchase_data);
						
						// The notify request is a GET with an 8-second timeout. Its response is
						// ignored.
						if (mGoogleBillingNotifyCallback.length() > 0) {
							 String notify_url = String.format(Locale.ENGLISH, "%s"+"?token=%s&packageName=%s",
									 mGoogleBillingNotifyCallback,
									 googlePurchase.getToken(),
									 GameInstance.getSharedInstance().getPackageName());
								AsyncHttpClient requestClient = new AsyncHttpClient();
								requestClient.setTimeout(8000);
								requestClient.get(notify_url, new AsyncHttpResponseHandler(
								) {
							});
						}
								 				
					}else{
						// Without V3, the purchase data is appended to a fixed billing path, with
						// the session key and a random rnd value.
						callback_url = String.format(
								Locale.ENGLISH,
								"https://billing.example/zentefen/android/%s&PSKEY=%s&rnd=%d",
								purchase_data, ProfileData.getSessionKey(),
								GameRandom.getIntRandomZeroTo(50000));	
					}
				}
				Log(Log.ERROR,callback_url);
				// The outcome reaches the page by loading the callback in the main WebView.
				mWebView.loadUrl(callback_url);

			}else{
				// Other versions report through background GET requests instead of loading the
				// WebView. A failure also shows its message in an alert.
				String callback_url = "";
				if (lMsg.arg1 == 0) {
					String msg_content = (String) lMsg.obj;
					
					// The server is told about a failure only when a fail callback was supplied;
					// the alert is shown either way.
					if (mGoogleBillingFailCallback.length() > 0) {
						callback_url = String.format(Locale.ENGLISH,
								"%s" + "success=0" + "&msg=%s&rnd=%d",
								mGoogleBillingFailCallback,
								URLEncoder.encode(msg_content),
								GameRandom.getIntRandomZeroTo(50000));
						AsyncHttpClient requestClient = new AsyncHttpClient();
						requestClient.setTimeout(8000);
						requestClient.get(callback_url,
								new AsyncHttpResponseHandler() {
								});
					}

					// alert message
					AlertDialog ad = mAlertDialogBuilder.create();
					ad.setMessage(msg_content);
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, 
							getContext().getString(R.string.zentefen_game_dialog_confirm),(Message) null);
					ad.show();

				} else {
					// On success, nothing is sent unless a success callback was supplied.
					if (mGoogleBillingSuccessCallback.length() > 0) {
						ZenteFenPurchase googlePurchase = (ZenteFenPurchase) lMsg.obj;
						String purchase_data = generateGooglePurchaseData(
								googlePurchase.getOriginalJson(),
								googlePurchase.getSignature());
						callback_url = String.format(Locale.ENGLISH, "%s"
								+ "?%s&PSKEY=%s&rnd=%d&token=%s",
								mGoogleBillingSuccessCallback, purchase_data,
								ProfileData.getSessionKey(),
								GameRandom.getIntRandomZeroTo(50000),
								googlePurchase.getToken());

						AsyncHttpClient requestClient = new AsyncHttpClient();
						requestClient.setTimeout(8000);
						requestClient.get(callback_url,
								new AsyncHttpResponseHandler() {
								});

					}
				}
			}

			break;
		}
		case PURCHASE_SKUDETAIL_REQUEST: {
			// obj is the array of product IDs whose details are requested.
			String[] jsArray = (String[]) lMsg.obj;
			List<String> jsList = Arrays.asList(jsArray);
			PurchaseIabHelper.getInstance(mContext).requestSku(jsList);
			break;
		}
		case PURCHASE_JSCMD_WEB_PURCHASE_RESULT: {
			// arg1 comes from the "success" field of "finish_bill". Value 1 posts both the remove
			// and the success notifications on the GL thread. Any other value posts only the
			// remove and shows the reason in an alert.
			if (lMsg.arg1 == 1) {
				GameInstance
						.getSharedInstance()
						.runOnGLThread(
								new Runnable() {

									@Override
									public void run() {
										ProfileData
												.postNotificationMessage("NotifyRemovePurchaseWebView");
										ProfileData
												.postNotificationMessage("NotifyPurchaseSuccess");
									}
								});

			} else {
				GameInstance.getSharedInstance().runOnGLThread(
						new Runnable() {

							@Override
							public void run() {
								ProfileData
										.postNotificationMessage("NotifyRemovePurchaseWebView");
							}
						});
				// alert message
				AlertDialog ad = mAlertDialogBuilder.create();
				ad.setMessage((String) lMsg.obj);
				ad.setButton(AlertDialog.BUTTON_NEGATIVE, getContext()
						.getString(R.string.zentefen_game_dialog_confirm),
						(Message) null);
				ad.show();
			}
		}
			break;
		
		case PURCHASE_MEASY_RESULT: {
			String callback_url = "";
			// Both outcomes load the stored success callback. A failure appends err_msg with the
			// text from obj.
			if (lMsg.arg1 == 1) {
				callback_url = String.format(Locale.ENGLISH,
						"%s", mGoogleBillingSuccessCallback);
			} else { // Failed , return error message 
				callback_url = String.format(Locale.ENGLISH,
						"%s&err_msg=%s", mGoogleBillingSuccessCallback, (String)lMsg.obj);
			}
			Log(Log.ERROR,callback_url);
			mWebView.loadUrl(callback_url);
		}
		break;	
		case PURCHASE_JSCMD_BROWSER: {
			// obj already carries PSKEY and rand, added by the "browser" command.
			mWebView.loadUrl((String) lMsg.obj);
		}
			break;

		case PURCHASE_JSCMD_SMSAPP: {
			try {
				// obj is the SMS-compose intent from "smsapp". If no app can handle it, an alert
				// is shown instead.
				getContext().startActivity((Intent) lMsg.obj);
			} catch (ActivityNotFoundException e) {
				// alert message
				AlertDialog ad = mAlertDialogBuilder.create();
				ad.setMessage(getContext().getString(
						R.string.zentefen_purchase_sms_not_support));
				ad.setButton(AlertDialog.BUTTON_NEGATIVE,
						getContext().getString(
								R.string.zentefen_game_dialog_confirm),
						(Message) null);
				ad.show();
			}
		}
			break;

		case PURCHASE_JSCMD_AUTO_FETSMS: {
			mFETSMSCallback = (String) lMsg.obj;
			mSMSReceiver.setSMSReceiverObserver(this);
			// Registered with the BROADCAST_SMS permission, so only broadcasters that hold that
			// permission reach the receiver.
			getContext().registerReceiver(mSMSReceiver,
					ZenteFenSMSReceiver.INTENT_FILTER,
					"android.permission.BROADCAST_SMS", null);
		}
			break;

		case PURCHASE_JSCMD_DEL_PURCHASE: {
			// Clears the saved purchase data so it is no longer replayed, then stops SMS
			// listening.
			GameInstance.getSharedInstance().savePurchaseData(null);
			
			mFETSMSCallback = null;
			unregisterSMSReciever();
		}
			break;

		case PURCHASE_JSCMD_GO_PLAY: {
			GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					ProfileData.goQuickPlay();
				}
			});
		}
			break;

		case PURCHASE_JSCMD_REQUEST_DRT: {
			// "drt=" is appended directly, so the callback must already end in "?" or "&". The
			// package name is sent twice, as go2Android and as bundleID.
			String callback_url = (String) lMsg.obj;
			if (callback_url != null) {
				String refer_token;
				if (mDeviceReferenceToken != null)
					refer_token = mDeviceReferenceToken;
				else
					refer_token = "";

				String redirect_url = String.format(
						Locale.ENGLISH,
						"%sdrt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&rand=%d",
						callback_url, refer_token, getContext()
								.getPackageName(), ProfileData.getSessionKey(),
						getContext().getPackageName(), GameInstance
								.getSharedInstance().getVersionName(),
						GameRandom.getIntRandomZeroTo(50000));

				mWebView.loadUrl(redirect_url);
			}
		}
			break;

		case PURCHASE_JSCMD_SET_MONEY: {
			final long tmoney;
			try {
				// For example, "1500" becomes 1500. Text that is not a number goes to the debug
				// log, and then the money is not updated and nothing is sent to the server.
				tmoney = Long.parseLong((String) lMsg.obj);

				// callback set money
				GameInstance.getSharedInstance().runOnGLThread(
						new Runnable() {
							@Override
							public void run() {

								ProfileData
										.postNotificationMessage("NotifyPurchaseRecord");
								
								// update
								ProfileData.setTMoney(tmoney);
							}
						});
				// Sent from this thread right away, before the GL-thread runnable has necessarily
				// run.
				DataProcess.sendString("session_status [1]");
			} catch (NumberFormatException e) {
				DebugLog.sendDebugLog(GameInstance.getSharedInstance()
						.getPackageName(), GameInstance.getSharedInstance()
						.getVersionName(), String.format(
						"got numberformatexception in setmoney = %s",
						(String) lMsg.obj));
			}
		}
			break;
		case PURCHASE_CLOSE_POPWINDOW: {
			closePopupWebView();
		}
			break;
		case PURCHASE_OPEN_TEACHWINDOW:
			// An open help popup is removed first, so the null check below builds a new one and
			// reopening replaces it. A page popup, if one is open, stays beneath.
			if(mTeachWebViewPopupLayout != null) {
				closePopupWebView();
			}
			if(mTeachWebViewPopupLayout == null){
				// Uses the main WebView's context, so the main WebView must already exist.
				mTeachWebViewPopupLayout = new GSWebViewPopupLayout(mWebView.getContext());
				mTeachWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding/2,
						mWebViewPopupPadding, mWebViewPopupPadding/2);
				final String session = ProfileData.getSessionKey();
				String useApkEnc = GSDeviceInfo.getIsDownloadFromGooglePlay() ? "1" : "2";
				final String url = String.format(
						Locale.ENGLISH,
						"%s?game=%d&PSKEY=%s&bundleID=%s&version=%s&deviceName=%s&" +
								"rand=%d&machineid=%s&isApk=%s",
						"http://portal.example/app/bill_explanation/help_index.php",
					42,
					session, getContext().getPackageName(),
					GameInstance.getSharedInstance().getVersionName(),
					GameInstance.DEVICE_STRING,
					GameRandom.getIntRandomZeroTo(50000),
					GameInstance.getSharedInstance().getDeviceUUID(),
					useApkEnc
				);
				
				mTeachWebViewPopupLayout.setWebViewURL(url,new OnClickListener() {
					@Override
					public void onClick(View v) {
						closePopupWebView();
					}
				});
				
				mContentView.addView(mTeachWebViewPopupLayout, new FrameLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				// Swallow-key is off while a popup is up. closePopupWebView turns it back on once
				// no page popup remains.
				mWebView.setSwallowKey(false);
			}
			break;
		}

		return true;
	}
	
    @Override
    public void onSMSReceived(String msg) {
		try {
			JSONArray arraySMS = new JSONArray(msg);
			for (int i = 0; i < arraySMS.length(); i++) {
				JSONObject smsJSON = arraySMS.optJSONObject(i);
				if (smsJSON != null) {
					String fetCode = getFetSMSVerifyCode(smsJSON
							.optString("body"));
					if (fetCode != null) {
						mWebView.loadUrl(mFETSMSCallback + fetCode);
						break;
					}
				}
			}

		} catch (JSONException e) {
		}

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		
	}
	
	/**
	 * Resetting the flag lets the empty URL pass, so the default bill page is loaded again.
	 */
	public void webviewGoHome() {
		mIsFirstWebLoad = true;
		webViewLoadURL("",0);		
	}
	
	
	/**
	 * Removes and destroys any existing WebView, then builds a new one with JavaScript, multiple
	 * windows, zoom and no caching. The new view is added with default layout parameters.
	 */
	private void recreateWebView() {

		if(mWebView != null) {
			mContentView.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
		
		mWebView = new GSWebView(mContext);
		mContentView.addView(mWebView);
		//webView Setting
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		// Pages call zentefen.runOnAndroidJavaScript(json) to send commands.
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "zentefen");

		CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView,false); 
		
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Takes focus on each down or up event that finds the view unfocused. Returning false
		// leaves the touch to the WebView's own handling.
		mWebView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}

		});

	}

	/**
	 * Type 0 builds the bill-page URL with the session, device and payment parameters and appends
	 * weburl as the final query part; "item=3" makes the URL end in "&item=3". Any other type
	 * loads weburl unchanged and gives the view focus.
	 */
	public void webViewLoadURL(String weburl,int webviewType) {
		// Not the first mIsFirstWebLoad && weburl is Empty nothing loaded
		if(!mIsFirstWebLoad && weburl.length()==0)
			return;
		
		mIsFirstWebLoad = false;
		mIsFirstInWeb = true;
		
		String url = weburl;
		if(webviewType == 0) {
			
			int flag = GameInstance.getSharedInstance().getPaymentBit();
			//start web purchase
			final String session = ProfileData.getSessionKey();
			String drtToken ;
	
			// drt is "-1" when the host reports that drt is needed, and empty otherwise.
			if (GameInstance.getSharedInstance().getGetHost().getNeedDrt() == 1) {
				drtToken = "-1";
			} else {
				drtToken = "";
			}
			String useApkEnc = GSDeviceInfo.getIsDownloadFromGooglePlay() ? "1" : "2";
	
			url = String.format(
					Locale.ENGLISH,
					"%s?game=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s" +
							"&rand=%d&payment_bits=%d&machineid=%s&isApk=%s&%s",
					GetHost.getChangeUrl("http://portal.example/mobile/bill.php"),
					42,
					drtToken, getContext().getPackageName(), session,
					getContext().getPackageName(), GameInstance.getSharedInstance().getVersionName(),
					5,
					GameInstance.DEVICE_STRING,
					GameRandom.getIntRandomZeroTo(50000),flag,
					GameInstance.getSharedInstance().getDeviceUUID(),
					useApkEnc, weburl
					);
		} else {
			mWebView.requestFocus(View.FOCUS_DOWN);
			mWebView.setSwallowKey(true);
		}
		
		// Clears the previous page before the new load starts.
		mWebView.clearView(); // for clean screen.
		mWebView.loadUrl(url);
	}
	
	
	private void unregisterSMSReciever() {
		try {
			mSMSReceiver.setSMSReceiverObserver(null);
			getContext().unregisterReceiver(mSMSReceiver);
		} catch (IllegalArgumentException ex) {
		}
	}
	
	
	private final class PurchaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// The dialog follows page progress only while the layout is not GONE. When it is
			// hidden, any dialog showing is dismissed.
			if (mContentView == null || mContentView.getVisibility() != View.GONE) {
				if (progress == 100) {
					Handler handler = GameInstance.getSharedInstance().getHandler();
					Message msg = handler.obtainMessage(
							ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 0,
							0);
					// The delayed hide also dismisses a dialog that a PURCHASE_PROGRESS_SHOW
					// request opens within the next 500 ms.
					handler.sendMessageDelayed(msg, 500);
					if (mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					
					if (mIsFirstInWeb) {
						String purchaseData = GameInstance.getSharedInstance().loadPurchaseData();
						if (purchaseData != null) {
							// Replays saved purchase data as a success result, so the page
							// receives a purchase it may have missed.
							GameInstance
									.getSharedInstance()
									.getHandler()
									.obtainMessage(
											ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT
													.ordinal(), 1, 0, purchaseData)
									.sendToTarget();
						}

						mIsFirstInWeb = false; // only call once
					}
					
				} else {
					if (!mProgressDialog.isShowing())
						mProgressDialog.show();
				}
			} else {
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			// Removes one existing popup before creating the new one.
			closePopupWebView();
			mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding/2,
												   			  mWebViewPopupPadding, mWebViewPopupPadding/2);
			mWebViewPopupLayout.setWebViewTransport((WebView.WebViewTransport) resultMsg.obj,new OnClickListener() {
				@Override
				public void onClick(View v) {
					closePopupWebView();
				}
			});
			
			mContentView.addView(mWebViewPopupLayout, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			// Sending the transport back lets the WebView connect the new window to the popup's
			// view.
			resultMsg.sendToTarget();
			mWebView.setSwallowKey(false);
			return true;
		}

		@Override
		public void onCloseWindow(WebView view) {
			// With an empty URL this reloads the bill page only while mIsFirstWebLoad is still
			// set, for example after webviewGoHome. Otherwise it returns at once.
			webViewLoadURL("",0);
		}
	}
	
	/**
	 * Removes at most one popup per call, the help popup first. Returns false when no popup was
	 * open. Swallow-key is turned back on only when no page popup remains.
	 */
	private boolean closePopupWebView() {
		//local close
		if(mTeachWebViewPopupLayout != null) {
			mContentView.removeView(mTeachWebViewPopupLayout);
			mTeachWebViewPopupLayout = null;
			if (mWebViewPopupLayout == null) {
				mWebView.setSwallowKey(true);
			}
			
		} else if(mWebViewPopupLayout != null) {
			mContentView.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			mWebView.setSwallowKey(true);
		} else {
			return false;
		}
		
		return true;
	}

	private final class PurchaseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;

			final String PACKAGE_NAME = getContext().getPackageName();
			if (url.startsWith(PACKAGE_NAME)) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					List<String> params = uri.getPathSegments();
					StringBuilder strBuild = new StringBuilder();
					for (int i = 1; i < params.size(); i++) {
						strBuild.append(params.get(i));
					}

					String callback_url= String.format(Locale.ENGLISH,
							"http://portal.example/%s&PSKEY=%s&rand=%d",
							strBuild.toString(), ProfileData.getSessionKey(),
							GameRandom.getIntRandomZeroTo(50000));
					Log(Log.DEBUG, "callback = " + callback_url);
					mWebView.loadUrl(callback_url);
				}
				ret = true;
			}
			return ret;
		}
	}
	
	/**
	 * Prints nothing while DEBUG_LOG_OF_PURCHASE is false. Priorities other than ERROR, INFO,
	 * DEBUG and WARN are dropped.
	 */
	private static void Log(int priorty ,  String info) {		
        if(DEBUG_LOG_OF_PURCHASE) {
            switch(priorty) {
                case Log.ERROR:
                    Log.e(TAG,info);
                    break;
                case Log.INFO:
                    Log.i(TAG,info);
                    break;
                case Log.DEBUG:
                    Log.d(TAG, info);
                    break;
                case Log.WARN:
                    Log.w(TAG, info);
                    break;
            }
        }
	}
	
	/**
	 * The whole body has to match, and [\s\S] also matches newlines. For "Code 123456 ok" the
	 * result is "123456"; with no match it returns null.
	 */
	private static String getFetSMSVerifyCode(String body) {
		Matcher matcher = FET_SMS_PATTERN.matcher(body);
		String fet_verifyCode = null;
		if(matcher.matches()) {
			fet_verifyCode = matcher.group(1);
		}
		
		return fet_verifyCode == null ? null : fet_verifyCode.trim();
	}		
	
	/**
	 * Reads developerPayload from the first entry of "orders". The text after the first 'G'
	 * becomes the base, and the URL-encoded signed data and signature are added as its query. A
	 * payload of "abcGhost/p" gives "host/p?signedData=...&signature=...". It returns null for bad
	 * JSON, an empty orders list or no payload.
	 */
	private static String generateGooglePurchaseData(String signedData, String signature) {
		String result = null;
		JSONObject signedDataJSON;
		try {
			signedDataJSON = new JSONObject(signedData);

			JSONArray ordersJSON = signedDataJSON.optJSONArray("orders");
			if (ordersJSON.length() > 0) {
				JSONObject order = ordersJSON.optJSONObject(0);
				if (order != null) {
					String developerPayload = order.optString(
							"developerPayload", null);
					if (developerPayload != null) {
						final char G_TOKEN = 'G';
						int gIndex = developerPayload.indexOf(G_TOKEN);
						if (gIndex >= 0) {
							try {
								developerPayload = developerPayload
										.substring(gIndex + 1);
							} catch (IndexOutOfBoundsException e) {
								// no op.
							}
						}
						
						//Parser signed data encode
						result = String.format("%s?signedData=%s&signature=%s", 
								developerPayload,
								URLEncoder.encode(signedData),
								URLEncoder.encode(signature)
								);
						
					}
				}
			}
		} catch (JSONException e) {
		}
		
		return result;
	}
	
 	/**
 	 * Parses {"cmd":...} and posts one handler message per known command; an unknown cmd does
 	 * nothing. A missing required key throws a JSONException, which is caught, so nothing is sent.
 	 * Because interface methods run on a WebView background thread, UI work is handed to the
 	 * handler.
 	 */
 	private final static class GSPurchaseJSInterface {
		@SuppressWarnings("unused")
		public void runOnAndroidJavaScript(final String str) {
			try {
				JSONObject jsonObject = new JSONObject(str);
				
				final String cmd = jsonObject.getString("cmd");
				
				Log(Log.DEBUG, "Purchase URL's Javascript return message:" + str);
				
				Message lMsg;
				if(cmd.equals("browser")) {
					final String url = jsonObject.getString("url");
					
					final String session = ProfileData.getSessionKey();
					// Appends PSKEY and rand directly after "&", so url must already contain a
					// query.
					final String redirect_url = String.format(
							Locale.ENGLISH,
							"%s&PSKEY=%s&rand=%d",
							url, // url
							session, GameRandom.getIntRandomZeroTo(50000));
						
					lMsg = GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									ZenteFenMessages.PURCHASE_JSCMD_BROWSER
											.ordinal(), redirect_url);
					lMsg.sendToTarget();
				} else if(cmd.equals("set_gmoney")){
					String gMoneyStr = jsonObject.getString("gmoney");
					lMsg = GameInstance.getSharedInstance().getHandler()
							.obtainMessage(
									ZenteFenMessages.PURCHASE_JSCMD_SET_MONEY
											.ordinal(), gMoneyStr.trim());
					lMsg.sendToTarget();
				} else if (cmd.equals("smsapp")) {
					String smsBody = jsonObject.getString("body");
					String smsPhone = jsonObject.getString("phone");
					
					// The "smsto:" URI makes ACTION_SENDTO open a compose screen for that number
					// with the body prefilled.
					final String SMS_ADDRESSING_FORMAT = "smsto:%s";
					Intent sendIntent = new Intent(
							android.content.Intent.ACTION_SENDTO, 
							Uri.parse(String.format(Locale.ENGLISH, SMS_ADDRESSING_FORMAT,
									smsPhone)));
					sendIntent.putExtra("sms_body", smsBody)
							.putExtra("compose_mode", true);
					
					lMsg = GameInstance.getSharedInstance().getHandler()
							.obtainMessage(ZenteFenMessages.PURCHASE_JSCMD_SMSAPP.ordinal(), sendIntent);
					lMsg.sendToTarget();
					
				} else if (cmd.equals("android_payment")) {
					String note = jsonObject.getString("ret_url");
					String fail_note =jsonObject.getString("fail_url");
					String id = jsonObject.getString("productId");
					String payload= jsonObject.getString("payload");
					String notify_url =jsonObject.getString("notify_url");
					// All five keys are required; if one is missing, the purchase never starts.
					lMsg = GameInstance.getSharedInstance().getHandler().obtainMessage(ZenteFenMessages.PURCHASE_GOOGLE_IAB_START.ordinal(), 
							new AndroidPaymentParam(note,fail_note,id,payload,notify_url));
					lMsg.sendToTarget();
					
				} else if (cmd.equals("measy_payment")) {
					String trxNo = jsonObject.getString("trxNo");
					String productName = jsonObject.getString("productName");
					String returnUrl = jsonObject.getString("return_url");
					String appKey =jsonObject.getString("appKey");
					int production =jsonObject.getInt("production");
					double price = Double.parseDouble(jsonObject.getString("price"));
					lMsg = GameInstance.getSharedInstance().getHandler().obtainMessage(ZenteFenMessages.PURCHASE_JSCMD_MEASY.ordinal(), 
							new MeasyPaymentParam(trxNo,productName,returnUrl,appKey,production,price));
					lMsg.sendToTarget();					
				
				} else if(cmd.equals("del_purchase")) {
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(
							ZenteFenMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());	
				} else if(cmd.equals("consume_purchase")) {
					
					Log(Log.ERROR, "consume_purchase");						
					String itemToken = jsonObject.getString("token");
					String productId = jsonObject.getString("productId");
					
					// Only the SKU and the token are set, which is all the consume step is given
					// here.
					ZenteFenPurchase purchase = new ZenteFenPurchase("inapp","","");
					purchase.setSku(productId);					
					purchase.setToken(itemToken);
					
					lMsg = GameInstance
							.getSharedInstance()
							.getHandler()
							.obtainMessage(
									ZenteFenMessages.PURCHASE_GOOGLE_IAB_CONSUME
											.ordinal(), purchase);
					lMsg.sendToTarget();	
						
				} else if(cmd.equals("finish_bill")) {
					// When success is not 1, "reason" is required and becomes the alert text. When
					// success is 1, an optional "send_back" value, for example "ord1", is sent as
					// "finish_bill [ord1]" and used as the reply.
					final int success = jsonObject.getInt("success");
					String purchase_reply = "";
					String send_back = "";
					if(success != 1){
						purchase_reply = jsonObject.getString("reason");
					} else {
						try{
							send_back = jsonObject.getString("send_back");
							purchase_reply = send_back;
						}catch(Exception e){
							e.printStackTrace();
						}
						
						if(send_back.length() > 0){
							DataProcess.sendString("finish_bill ["+send_back+"]");
						}
					}
					
					lMsg = GameInstance	.getSharedInstance().getHandler()
							.obtainMessage(
									ZenteFenMessages.PURCHASE_JSCMD_WEB_PURCHASE_RESULT
											.ordinal(), success, 0,purchase_reply);
					lMsg.sendToTarget();						
					
				} else if(cmd.equals("request_drt")) {					
					final  String url = jsonObject.getString("return");
						Handler h = GameInstance.getSharedInstance().getHandler();
						Message m = h
								.obtainMessage(
										ZenteFenMessages.PURCHASE_JSCMD_REQUEST_DRT
												.ordinal(), url);

						// Shows the progress dialog at once and delivers the drt request 500 ms
						// later.
						h.sendMessage(h.obtainMessage(
								ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 1,
								0));
						h.sendMessageDelayed(m, 500);
						
				} else if(cmd.equals("auto_fill_fetsms")) {
					String fet_callback = jsonObject.getString("url");
					GameInstance.getSharedInstance().getHandler()
							.obtainMessage(
									ZenteFenMessages.PURCHASE_JSCMD_AUTO_FETSMS
											.ordinal(), fet_callback)
							.sendToTarget();
				} else if(cmd.equals("go_play")) {
					
					// The lobby refresh flag is set on the GL thread, and GO_PLAY is posted
					// separately to the handler.
					GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							GameInstance.setNeedRefreshLobby(2);
						}
					});
					GameInstance.getSharedInstance().getHandler()
							.sendEmptyMessage(
									ZenteFenMessages.PURCHASE_JSCMD_GO_PLAY
											.ordinal());
					
				}
				
			} catch (JSONException ex) {
			}
		}		
	}
	
	/**
	 * Carries the "android_payment" fields from the JavaScript thread to the version-100 path of
	 * handleMessage.
	 */
	private static final class AndroidPaymentParam {		
		public AndroidPaymentParam(String url,String fail_url,String productId,String payload, String notify_url) {
			mSuccessUrl = url;
			mFailUrl = fail_url;
			mProductId = productId;
			mPayload = payload;
			mNotifyUrl = notify_url;
		}
		public String mSuccessUrl;		
		public String mFailUrl;		
		public String mProductId;
		public String mPayload;
		public String mNotifyUrl;
	}
	
	/**
	 * Carries the "measy_payment" fields in a PURCHASE_JSCMD_MEASY message; the price has already
	 * been parsed to a double.
	 */
	private static final class MeasyPaymentParam {		
		public MeasyPaymentParam(String trxNo,String productName,String returnUrl,String appKey,int production,double price) {
			mTrxNo = trxNo;
			mProductName = productName;
			mReturnUrl = returnUrl;
			mAppKey = appKey;
			mProduction = production;
			mPrice=price;
		}
		public String mTrxNo;		
		public String mProductName;		
		public String mReturnUrl;
		public String mAppKey;
		public int mProduction;
		public double mPrice;
	}	
}
