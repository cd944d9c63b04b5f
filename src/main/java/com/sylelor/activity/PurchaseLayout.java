/*
 * Hosts a billing WebView, and popup web views opened over it, above the game's GL surface, and
 * turns page commands into native purchase work. The static entry points post to the UI thread and
 * act on the most recently constructed instance. Page JavaScript sends JSON commands through the
 * registered interface. These become messages on the game instance's Handler, and handleMessage
 * decodes such messages by their what code to run in-app billing, consume purchases, show dialogs
 * or notify the GL thread. The main WebView is created lazily by setWebViewMargins or
 * openTeachWebView. Until then webViewLoadURL drops every request. Key swallowing and focus move
 * between the main view, the popups and the GL surface as popups open and close.
 */
package com.sylelor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelor.GSAccount;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSPurchase;
import com.sylelor.GSWebViewBase;
import com.sylelor.GSWebViewPopupLayout;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.R;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the cancel listener so the cancelable progress dialog can report to onCancel.
 */
public class PurchaseLayout extends RelativeLayout implements DialogInterface.OnCancelListener {

	private static final String TAG = "TAG_PurchaseLayout";

	private static final boolean DEBUG_LOG_OF_PURCHASE = false;

	/**
	 * Static, and set to this in initialize, so it always points at the latest initialized
	 * instance. Every WebView and popup is added to and removed from it.
	 */
	private static RelativeLayout mContentView;
	private GSWebViewBase mWebView = null;
	private GSWebViewPopupLayout mWebViewPopupLayout;
	/**
	 * Handed to each main WebView and teach popup when they are created. Only the listener
	 * constructor sets it, so with the other constructors it stays null.
	 */
	private GSWebViewBase.IGSWebViewListener mWebViewListener = null;
	/**
	 * Popup opened from native code by openTeachWebView. mWebViewPopupLayout holds the popup a
	 * page opens through onCreateWindow, and closePopupWebView closes this one first.
	 */
	private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;
	private String mGoogleBillingSuccessCallback;
	private String mGoogleBillingFailCallback;
	private AlertDialog.Builder mAlertDialogBuilder;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	/**
	 * Set on every accepted load and cleared when that page reaches 100% progress, so saved
	 * purchase data is replayed once per load.
	 */
	private boolean mIsFirstInWeb = false;
	private String mDeviceReferenceToken;
	/**
	 * Lets exactly one empty-URL load through webViewLoadURL. webviewGoHome sets it again to allow
	 * another.
	 */
	private boolean mIsFirstWebLoad = true;
	/**
	 * Popup padding in pixels, 40dp converted with the screen density. At density 2.0 this is 80
	 * px left and right, and half of that, 40 px, top and bottom.
	 */
	private int mWebViewPopupPadding;

	/**
	 * The last instance constructed. The static entry points dereference it inside their
	 * runnables, so an instance must exist before any of them is called.
	 */
	private static PurchaseLayout instance_;

	public static PurchaseLayout getInstance() {
		return instance_;
	}

	public PurchaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
		instance_ = this;
	}

	public PurchaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
		instance_ = this;
	}

	public PurchaseLayout(Context context, GSWebViewBase.IGSWebViewListener listener) {
		super(context);
		initialize(context);
		instance_ = this;
		mWebViewListener = listener;
	}

	/**
	 * Order matters here. setWebViewMargins creates the WebView if there is none, so setIsVisible
	 * can attach its touch listener and the load is not dropped. Flag 1 loads the URL as given.
	 */
	public static void showWebView(String url, float left, float top, float right, float bottom) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {
				instance_.setWebViewMargins(left, top, right, bottom);
				instance_.setIsVisible(true);
				instance_.webViewLoadURL(url, 1);
			}

		});
	}

	/**
	 * Also creates the WebView if needed and closes any open popup, as setWebViewMargins does.
	 */
	public static void setMargins(float left, float top, float right, float bottom) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {
				instance_.setWebViewMargins(left, top, right, bottom);
			}

		});
	}

	/**
	 * Loads the URL verbatim. It does nothing until a WebView exists, and after the first load an
	 * empty URL is ignored.
	 */
	public static void loadURL(String url) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {
				instance_.webViewLoadURL(url, 1);
			}

		});
	}

	public static void setWebViewVisible(boolean visible) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {
				instance_.setIsVisible(visible);
			}

		});
	}

	/**
	 * After this, showWebView, setMargins or openTeachView builds a fresh WebView.
	 */
	public static void destroyWebView() {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {
				instance_.removeWebView();
			}
		});
	}

	public static void openTeachView(String url) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

			@Override
			public void run() {
				instance_.openTeachWebView(url);
			}

		});
	}

	/**
	 * Inflates the layout into this view, prepares a cancelable progress dialog and a
	 * non-cancelable alert builder, and starts hidden until setIsVisible(true).
	 */
	private void initialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);
		mContext = context;
		mContentView = this;
		mWebViewPopupPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, getResources().getDisplayMetrics());
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(context.getString(R.string.zentefen_purchase_loading_content));
		mProgressDialog.setOnCancelListener(this);
		mAlertDialogBuilder = new AlertDialog.Builder(context);
		mAlertDialogBuilder.setCancelable(false);
		mDeviceReferenceToken = null;
		this.setVisibility(View.GONE);
	}

	/**
	 * Detaches the WebView before destroying it and nulls the field, so the lazy creation paths
	 * build a new one.
	 */
	public void removeWebView() {
		if (mWebView != null) {
			mContentView.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
	}

	/**
	 * Hiding drops the touch listener and returns focus to the GL surface so the game gets key
	 * input again. Showing adds a listener that takes focus on touch down or up; it returns false
	 * so the WebView still handles the touch. The listener goes only on the WebView that exists at
	 * call time.
	 */
	public void setIsVisible(boolean visible) {
		this.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) {
			if (mWebView != null) {
				mWebView.setOnTouchListener(null);
			}
			GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
		} else {
			if (mWebView != null) {
				mWebView.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
							if (!v.hasFocus()) {
								v.requestFocus();
							}
						}
						return false;
					}
				});
			}
		}
	}

	public boolean getIsVisible() {
		return this.getVisibility() == View.VISIBLE;
	}

	/**
	 * The cast holds because the WebView was added to this RelativeLayout. Margins are truncated,
	 * so 12.7 becomes 12. Any open popup is closed afterwards.
	 */
	@SuppressLint("NewApi")
	public void setWebViewMargins(float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
		if (mWebView == null) {
			recreateWebView();
		}

		LayoutParams layoutparams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
		layoutparams.setMargins((int) leftMargin, (int) topMargin, (int) rightMargin, (int) bottomMargin);
		mWebView.setLayoutParams(layoutparams);
		closePopupWebView();
	}

	/**
	 * Resumes the teach popup, then the main WebView through reflection. Any exception is ignored,
	 * including the one invoke throws when mWebView is null. Purchase handling is resumed only
	 * while the layout is hidden.
	 */
	public void onResume() {
		// WebView.onResume is looked up by reflection
		try {
			if (mTeachWebViewPopupLayout != null) {
				mTeachWebViewPopupLayout.onResume();
			}

			Class<?> webview = Class.forName("android.webkit.WebView");
			Method method = webview.getMethod("onResume", (Class[]) null);
			method.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
		}

		if (!getIsVisible()) {
			GSPurchase.getInstance().onResume();
		}
	}

	/**
	 * Mirrors onResume: the popup first, then the WebView through reflection, with every exception
	 * ignored.
	 */
	public void onPause() {
		// WebView.onPause is looked up by reflection
		try {
			if (mTeachWebViewPopupLayout != null) {
				mTeachWebViewPopupLayout.onPause();
			}
			Class<?> webview = Class.forName("android.webkit.WebView");
			Method method = webview.getMethod("onPause", (Class[]) null);
			method.invoke(mWebView, (Object[]) null);
		} catch (Exception e) {
		}
	}

	/**
	 * Destroys the main WebView when detached. The field still holds the reference afterwards.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	/**
	 * Needs an existing WebView.
	 */
	public void setUseWideViewPort(boolean value) {
		mWebView.getSettings().setUseWideViewPort(value);
	}

	/**
	 * Returns the isApk query value. The checks run in order and the first match wins, and a
	 * device that matches neither check gets "2".
	 */
	private String getIsAPKEnc() {
		String isApkEnc;
		if (GSDeviceInfo.getEncIsDownloadFormSylelor()) {
			isApkEnc = "7168";
		} else if (GSDeviceInfo.getIsDownloadFromGooglePlay()) {
			isApkEnc = "1";
		} else {
			isApkEnc = "2";
		}

		return isApkEnc;
	}

	/**
	 * Maps message.what to the message enum and always returns true, even for codes it does not
	 * handle.
	 */
	public boolean handleMessage(Message message) {
		GameInstance.ZenteFenMessages msg = GameInstance.ZenteFenMessages.valueOf(message.what);
		switch (msg) {
		case PURCHASE_PROGRESS_SHOW:
			// A nonzero arg1 shows the progress dialog and zero dismisses it. request_drt posts 1,
			// and a finished page posts a delayed 0.
			if (message.arg1 != 0) {
				mProgressDialog.show();
			} else {
				mProgressDialog.dismiss();
			}
			break;
		case PURCHASE_GOOGLE_IAB_SETUP:
			GSPurchase.getInstance().setup();
			break;
		case PURCHASE_GOOGLE_IAB_START:
			// obj is the AndroidPaymentParam built by the payment command of the JavaScript
			// interface.
			AndroidPaymentParam param = (AndroidPaymentParam) message.obj;
			final String productId = param.mProductId;
			final String payload = param.mPayload;
			final String successCallback = param.mSuccessUrl;
			final String failCallback = param.mFailUrl;
			// An empty product id or payload skips the purchase, and no callback or dialog
			// follows.
			if (productId.length() > 0 && payload.length() > 0) {
				GSPurchase.GSPurchaseFinishedListener apiCallListener = new GSPurchase.GSPurchaseFinishedListener() {

					@Override
					public void onPurchaseFinished(String result, String code,
							String msg, ZenteFenPurchase purchase) {
						String successUrl = "";
						// An empty result means failure. The fail URL is appended to directly, so
						// a fail callback ending in "?" becomes "…?success=0&PSKEY=…&msg=…&rnd=…".
						// The message is also shown in an alert.
						if (result.length() == 0) {
							if (failCallback.length() > 0) {
								String sessionKey = GSAccount.getSessionKey();
								String urlEncodeMsg = URLEncoder.encode(msg);
								successUrl = String.format(Locale.ENGLISH, "%ssuccess=0&PSKEY=%s&msg=%s&rnd=%d", failCallback, sessionKey, urlEncodeMsg, GameRandom.getIntRandomZeroTo(50000));
							}

							AlertDialog alertDialog = mAlertDialogBuilder.create();
							alertDialog.setMessage(msg);
							alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
							alertDialog.show();
						} else {
							// On success the signed purchase is saved first, so onProgressChanged
							// can replay it on the next first page load. It is then sent by an
							// 8-second HTTP GET whose response is ignored.
							String iabJson = GSPurchase.generateIabPurchase(purchase.getOriginalJson(), purchase.getSignature());
							GameInstance.getSharedInstance().savePurchaseData(iabJson);
							if (successCallback.length() != 0) {
								// url
								String sessionKey = GSAccount.getSessionKey();
								String token = purchase.getToken();
								successUrl = String.format(Locale.ENGLISH, "%s?%s&PSKEY=%s&rnd=%d&token=%s", successCallback, iabJson, sessionKey, GameRandom.getIntRandomZeroTo(50000), token);
								AsyncHttpClient client = new AsyncHttpClient();
								client.setTimeout(8 * 1000);
								client.get(successUrl, new AsyncHttpResponseHandler() {
								});
							}
						}

						Log(Log.ERROR, successUrl);
						// The WebView navigates only when both callbacks are non-empty. It then
						// loads the fail URL, or the same success URL that the GET requested.
						if (failCallback.length() > 0 && successCallback.length() > 0) {
							mWebView.loadUrl(successUrl);
						}
					}
				};
				GSPurchase.buyItem(productId, payload, apiCallListener);
			}
			break;
		case PURCHASE_GOOGLE_IAB_CONSUME:
			// Consumes the SKU built by the consume command, then tells the GL thread to remove
			// the purchase view and report success.
			final ZenteFenPurchase purchase = (ZenteFenPurchase) message.obj;
			GSPurchase.consumeItem(purchase.getSku(), false);
			GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

				@Override
				public void run() {
					GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
					GSJSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
				}
			});
			break;
		case PURCHASE_JSCMD_WEB_PURCHASE_RESULT:
			// arg1 of 1 means success. Anything else removes the view and shows obj as the alert
			// text.
			if (message.arg1 == 1) {
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

					@Override
					public void run() {
						GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
						GSJSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
					}
				});
			} else {
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

					@Override
					public void run() {
						GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
					}
				});
				AlertDialog alertDialog = mAlertDialogBuilder.create();
				alertDialog.setMessage((String) message.obj);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
				alertDialog.show();
			}
			break;
		case PURCHASE_JSCMD_BROWSER:
			this.mWebView.loadUrl((String) message.obj);
			break;
		// obj is the SMS compose intent from the smsapp command. If no app can take it, an alert
		// is shown instead.
		case PURCHASE_JSCMD_SMSAPP:
			try {
				getContext().startActivity((Intent) message.obj);
			} catch (ActivityNotFoundException e) {
				AlertDialog alertMessage = mAlertDialogBuilder.create();
				alertMessage.setMessage(getContext().getString(com.sylelor.android.ongtrumpoker.R.string.zentefen_purchase_sms_not_support));
				alertMessage.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
				alertMessage.show();
			}
			break;
		// Clears the saved purchase so it is no longer replayed when a page finishes loading.
		case PURCHASE_JSCMD_DEL_PURCHASE:
			GameInstance.getSharedInstance().savePurchaseData(null);
			break;
		case PURCHASE_JSCMD_GO_PLAY:
			GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

				@Override
				public void run() {
					GSNativeMethod.postNotificationMessage("NotifyPurchaseGoQuickPlay");
				}
			});
			break;
		// Parsing only checks that the value is numeric, and the number is discarded. A valid
		// value triggers a record notification and a session status message, and an invalid one is
		// reported through the debug log.
		case PURCHASE_JSCMD_SET_MONEY:
			try {
				Long.parseLong((String) message.obj);
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

					@Override
					public void run() {
						GSJSNativeMethod.postNotificationMessage("NotifyPurchaseRecord");
					}
				});
				GSNativeMethod.sendSocketString("session_status [1]");
			} catch (NumberFormatException e) {
				DebugLog.sendDebugLog(GSDeviceInfo.getBundleID(), GSDeviceInfo.getGameVersion(), String.format("got numberformatexception in setmoney = %s", (String) message.obj));
			}
			break;
		case PURCHASE_CLOSE_POPWINDOW:
			closePopupWebView();
			break;
		// obj is the return URL prefix from request_drt. The query is appended to it directly, so
		// the prefix must end in "?" or "&".
		case PURCHASE_JSCMD_REQUEST_DRT:
			mWebView.loadUrl(String.format(Locale.ENGLISH, "%sdrt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&rand=%d", (String) message.obj, "",
					GSDeviceInfo.getContainerBundleID(), GSAccount.getSessionKey(), GSDeviceInfo.getBundleID(), GSDeviceInfo.getGameVersion(), GameRandom.getIntRandomZeroTo(50000)));
			break;
		default:
			break;
		}
		return true;

	}

	/**
	 * Resets the first-load flag so the empty URL passes the guard, and flag 0 then builds the
	 * billing home URL.
	 */
	public void webviewGoHome() {
		mIsFirstWebLoad = true;
		webViewLoadURL("", 0);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void recreateWebView() {
		removeWebView();

		mWebView = new GSWebViewBase(mContext);
		mWebView.setWebViewFocusable(true);
		mContentView.addView(mWebView);

		WebSettings webSetting = mWebView.getSettings();
		webSetting.setSupportZoom(true);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setSupportMultipleWindows(true);
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mWebView.setWebViewListener(mWebViewListener);
		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "zentefen");
		CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
	}

	/**
	 * Returns early without a WebView, and for an empty URL once the first load is done. With flag
	 * 0 the URL is appended as a query suffix after device and account parameters: "tab=2" ends
	 * the billing URL as "…&isApk=1&tab=2". Key swallowing is then turned on and the view cleared
	 * before loading.
	 */
	public void webViewLoadURL(String url, int isComingFromGame) {
		if (mWebView == null) {
			return;
		}
		
		if (!mIsFirstWebLoad && url.length() == 0) {
			return;
		}
		
		mIsFirstWebLoad = false;

		String finalURL = url;
		mIsFirstInWeb = true;
		if (isComingFromGame == 0) {
			int paymentBit = GameInstance.getSharedInstance().getPaymentBit();
			String drt = "";
			String godToken = GSAccount.getSessionKey();
			String apkEnc = getIsAPKEnc();

			finalURL = String.format(Locale.ENGLISH, "%s?game=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s&rand=%d&payment_bits=%d&machineid=%s&isApk=%s&%s", "https://www.billing.example/mobile/bill.php", GSDeviceInfo.getGameNumber(),
					drt, GSDeviceInfo.getContainerBundleID(), godToken, GSDeviceInfo.getBundleID(), GSDeviceInfo.getGameVersion(), 5, GSDeviceInfo.getDeviceName(), GameRandom.getIntRandomZeroTo(50000), paymentBit, GSDeviceInfo.getUUID(), apkEnc, url);
		}

		setWebViewSwallowKey(true);
		mWebView.clearView();
		mWebView.loadUrl(finalURL);
	}

	/**
	 * If a teach popup is open, closePopupWebView removes it and nulls the field, so the check
	 * below passes and a new popup replaces it.
	 */
	public void openTeachWebView(final String url) {
		if (mTeachWebViewPopupLayout != null) {
			closePopupWebView();
		}

		if (mTeachWebViewPopupLayout == null) {
			mTeachWebViewPopupLayout = new GSWebViewPopupLayout(mContext);
			mTeachWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding / 2, mWebViewPopupPadding, mWebViewPopupPadding / 2);
			mTeachWebViewPopupLayout.setWebViewFocusable(true);
			mTeachWebViewPopupLayout.setWebViewListener(mWebViewListener);
			mTeachWebViewPopupLayout.requestWebViewFocus();
			mTeachWebViewPopupLayout.setWebViewURL(url, new OnClickListener() {

				@Override
				public void onClick(View v) {
					closePopupWebView();
				}
			});
			mContentView.addView(mTeachWebViewPopupLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// The popup sits over the main WebView, so one is created if missing and the layout is
			// made visible. Key swallowing then goes off so the popup gets keys.
			if (mWebView == null) {
				instance_.recreateWebView();
			}
			instance_.setIsVisible(true);

			setWebViewSwallowKey(false);
		}
	}

	/**
	 * Does nothing when no main WebView exists.
	 */
	private void setWebViewSwallowKey(boolean isSwallowKey) {
		if (mWebView == null) {
			return;
		}
		mWebView.setSwallowKey(isSwallowKey);
	}

	/**
	 * Closes one popup per call, the teach popup first, and returns whether one was closed. If a
	 * page popup is still open when the teach popup closes, swallowing stays off and focus is not
	 * moved.
	 */
	private boolean closePopupWebView() {
		if (mTeachWebViewPopupLayout != null) {
			mContentView.removeView(mTeachWebViewPopupLayout);
			mTeachWebViewPopupLayout = null;
			if (mWebViewPopupLayout == null) {
				setWebViewSwallowKey(true);
				GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
			}
			return true;
		} else if (mWebViewPopupLayout != null) {
			mContentView.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			setWebViewSwallowKey(true);
			GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
			return true;
		}

		return false;
	}

	private static void Log(int level, String msg) {
	}

	/**
	 * Carries payment arguments from the JavaScript thread to handleMessage.
	 */
	private static final class AndroidPaymentParam {

		public String mSuccessUrl;
		public String mFailUrl;
		public String mProductId;
		public String mPayload;

		public AndroidPaymentParam(String successUrl, String failUrl, String productId, String payload) {
			mSuccessUrl = successUrl;
			mFailUrl = failUrl;
			mProductId = productId;
			mPayload = payload;
		}
	}

	/**
	 * A URL that starts with the package name is treated as a callback. Its path segments after
	 * the first are joined without separators, so the path "/p/x/y" yields "xy", and appended to
	 * the callback URL with the session key. The other checked scheme goes to an external
	 * activity, with an alert on failure. Returning false lets the WebView load the URL itself.
	 */
	private final class PurchaseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(getContext().getPackageName())) {
				Uri u = Uri.parse(url);
				if (u != null) {
					List<String> paramList = u.getPathSegments();
					StringBuilder jsonBuilder = new StringBuilder();
					for (int i = 1; i < paramList.size(); i++) {
						jsonBuilder.append(paramList.get(i));
					}

					String sessionKey = GSAccount.getSessionKey();
					String callbackUrl = String.format(Locale.ENGLISH, "http://vn.callback.example/%s&PSKEY=%s&rand=%d", jsonBuilder.toString(), sessionKey, GameRandom.getIntRandomZeroTo(50000));
					Log(Log.DEBUG, "callback = " + callbackUrl);
					mWebView.loadUrl(callbackUrl);
				}

				return true;
			} else if (url.startsWith("gojek://")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					getContext().startActivity(intent);
				} catch (Exception e) {
					AlertDialog alertDialog = mAlertDialogBuilder.create();
					alertDialog.setMessage("error");
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message) null);
					alertDialog.show();
				}

				return true;
			}

			return false;
		}

	}

	/**
	 * While the layout is hidden, it only dismisses the dialog. At 100% it dismisses now and posts
	 * a hide message 500 ms later, so a show queued in between is undone. Below 100% it shows the
	 * dialog.
	 */
	private final class PurchaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (mContentView != null && mContentView.getVisibility() == View.GONE) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				return;
			}

			if (newProgress == 100) {
				Handler handler = GameInstance.getSharedInstance().getHandler();
				handler.sendMessageDelayed(handler.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 0, 0), 500);
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// Replays saved purchase data once per load as a result message with arg1 1.
				if (mIsFirstInWeb) {
					String iabData = GameInstance.getSharedInstance().loadPurchaseData();
					if (iabData != null) {
						GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0, iabData).sendToTarget();
					}

					mIsFirstInWeb = false;
				}
			} else {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		}

		/**
		 * Replaces any open popup, wires the new window's transport into it, and sends resultMsg
		 * so the page receives the new WebView. Keys are then left to the popup.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			closePopupWebView();
			mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding / 2, mWebViewPopupPadding, mWebViewPopupPadding / 2);
			mWebViewPopupLayout.setWebViewTransport((WebView.WebViewTransport) resultMsg.obj, new OnClickListener() {

				@Override
				public void onClick(View v) {
					closePopupWebView();
				}
			});
			mContentView.addView(mWebViewPopupLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			resultMsg.sendToTarget();
			setWebViewSwallowKey(false);
			return true;
		}

		/**
		 * Goes through webViewLoadURL's empty-URL guard, so it loads the billing home only while
		 * mIsFirstWebLoad is still true.
		 */
		@Override
		public void onCloseWindow(WebView window) {
			webViewLoadURL("", 0);
		}
	}

	/**
	 * Its method runs on a WebView background thread, so it only builds messages for the Handler.
	 * Malformed JSON or a missing key throws JSONException, which is ignored, and unknown commands
	 * are ignored too.
	 */
	private final static class GSPurchaseJSInterface {
		@JavascriptInterface
		public void runOnAndroidJavaScript(final String jsCmd) {
			try {
				JSONObject cmdObj = new JSONObject(jsCmd);
				String cmd = cmdObj.getString("cmd");
				if (cmd.equals("browser")) {
					String url = cmdObj.getString("url");
					String sessionKey = GSAccount.getSessionKey();
					// The URL is appended to with "&", so it must already carry a query string.
					String finalUrl = String.format(Locale.ENGLISH, "%s&PSKEY=%s&rand=%d", url, sessionKey, GameRandom.getIntRandomZeroTo(50000));
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_BROWSER.ordinal(), finalUrl).sendToTarget();
				} else if (cmd.equals("set_gmoney")) {
					String gmoneyString = cmdObj.getString("gmoney");
					// Trimmed here because PURCHASE_JSCMD_SET_MONEY parses it with Long.parseLong.
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SET_MONEY.ordinal(), gmoneyString.trim()).sendToTarget();
				} else if (cmd.equals("smsapp")) {
					String body = cmdObj.getString("body");
					String phone = cmdObj.getString("phone");
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(String.format(Locale.ENGLISH, "smsto:%s", phone)));
					intent.putExtra("sms_body", body).putExtra("compose_mode", true);
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_SMSAPP.ordinal(), intent).sendToTarget();
				} else if (cmd.equals("android_payment")) {
					String return_url = cmdObj.getString("ret_url");
					String fail_url = cmdObj.getString("fail_url");
					String productId = cmdObj.getString("productId");
					String payload = cmdObj.getString("payload");
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_START.ordinal(), new AndroidPaymentParam(return_url, fail_url, productId, payload)).sendToTarget();
				} else if (cmd.equals("del_purchase")) {
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());
				} else if (cmd.equals("consume_purchase")) {
					Log(Log.ERROR, "consume_purchase");
					String token = cmdObj.getString("token");
					String productId = cmdObj.getString("productId");
					ZenteFenPurchase consumePurchase = new ZenteFenPurchase("inapp", productId, token);
					GameInstance.getSharedInstance().getHandler().obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_GOOGLE_IAB_CONSUME.ordinal(), consumePurchase).sendToTarget();
				} else if (cmd.equals("finish_bill")) {
				} else if (cmd.equals("request_drt")) {
					// Shows progress right away and delays the DRT load by 500 ms.
					String returnValue = cmdObj.getString("return");
					Handler handler = GameInstance.getSharedInstance().getHandler();
					Message msg = handler.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_REQUEST_DRT.ordinal(), returnValue);
					handler.sendMessage(handler.obtainMessage(GameInstance.ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 1, 0));
					handler.sendMessageDelayed(msg, 500);
				} else if (cmd.equals("auto_fill_fetsms")) {
				} else if (cmd.equals("go_play")) {
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(GameInstance.ZenteFenMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
				}
			} catch (JSONException e) {
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
}
