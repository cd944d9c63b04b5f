/*
 * A RelativeLayout that overlays an inflated progress bar with a WebView, rebuilt on every load,
 * so the page can be shown over the game scene. Each fresh WebView gets the same chrome client and
 * view client, so progress tracking and URL interception carry over from one load to the next. The
 * view client catches in-page URLs using custom schemes: alert and confirm URLs become native
 * dialogs, and update, purchase and action URLs are posted as notifications on the GL thread
 * through GSGameInstance and GSNativeMethod. The layout starts hidden and is shown through
 * setIsVisible.
 */
package com.sylelor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sylelor.GSGameInstance;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSWebViewBase;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class SylelorCocos2dWebLayout extends RelativeLayout {

    /**
     * The context passed to the constructor, used to build each new WebView.
     */
    private Context mContext;
    private ProgressBar mProgressBar;
    /**
     * Set to non-cancelable, so every dialog created from it can only be closed by its buttons.
     */
    private AlertDialog.Builder mAlertDialogBuilder;
    private ZenteFenUnityWebViewClient mWebViewClient;
    private ZenteFenUnityWebChromeClient mWebChromeClient;
    private GSWebViewBase mWebView;
    /**
     * When true, URLs that match no custom scheme open in an external activity instead of the
     * WebView.
     */
    private boolean mIsLaunchURLWithBrowser;
    /**
     * Kept here so that a WebView built by recreateWebView gets the same listener again.
     */
    private GSWebViewBase.IGSWebViewListener mWebViewListener;

    private static void Log(String message){
        Log.println(Log.DEBUG, "ZenteFenUnityWebLayout", message);
    }

    public SylelorCocos2dWebLayout(Context context){
        super(context);
        initialize(context);
    }
    public SylelorCocos2dWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SylelorCocos2dWebLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }
    /**
     * The layout must be inflated before findViewById can find the progress bar, and both clients
     * must exist before recreateWebView attaches them. The listener is still null at this point.
     */
    private void initialize(Context context){

        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);
        mContext = context;
        mProgressBar = (ProgressBar)findViewById(R.id.sylelor_cocos2d_web_layout_progressbar);
        mAlertDialogBuilder = new AlertDialog.Builder(getContext());
        mAlertDialogBuilder.setCancelable(false);
        mWebChromeClient = new ZenteFenUnityWebChromeClient();
        mWebViewClient = new ZenteFenUnityWebViewClient();
        recreateWebView();
        setVisibility(View.GONE);
        mIsLaunchURLWithBrowser = false;
    }

    /**
     * Detaches and destroys any existing WebView, then builds a new one. Every load therefore
     * starts with empty page state and freshly applied settings.
     */
    private void recreateWebView() {
        if(mWebView!=null){
            this.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        mWebView = new GSWebViewBase(mContext);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // 註冊URL跳轉處理
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);
        // Attaches the stored listener, which keeps a listener set earlier through
        // setWebViewListener after the view is rebuilt.
        mWebView.setWebViewListener(mWebViewListener);
        addView(mWebView);
        WebSettings settings = mWebView.getSettings();

        // Scripts may open windows, and multiple windows are allowed; zoom is off, and the cache
        // is bypassed, so each load fetches fresh content.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
    }

    public void onDestroy(){
        if(mWebView != null){
            mWebView.destroy();
        }
    }

    /**
     * The view is rebuilt before the viewport mode is applied, so the mode lands on the new
     * settings. A url that starts with "/" is treated as a local path, for example
     * "/data/page.html" becomes "file:/data/page.html".
     */
    public void loadURL(String url, boolean wideScreen){
        recreateWebView();

        setUseWideViewPort(wideScreen);
        mWebView.clearView();
        if(url.startsWith("/")){
            url = "file:" + url;
        }
        mWebView.loadUrl(url);
    }

    /**
     * Loads raw HTML as UTF-8 text/html with no base URL, after rebuilding the view in the same
     * way as loadURL.
     */
    public void loadContent( String content, boolean wideScreen){
        recreateWebView();

        setUseWideViewPort(wideScreen);
        mWebView.clearView();
        mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    /**
     * Sets the listener on the current view and stores it for the views built later.
     */
    public void setWebViewListener(GSWebViewBase.IGSWebViewListener listener){
        mWebViewListener = listener;
        mWebView.setWebViewListener(listener);
    }

    /**
     * Returning false tells the WebView that the callback will not be invoked, so it falls back to
     * its default handling. Subclasses can override this to run a real chooser.
     */
    protected boolean showFileChooser(ValueCallback<Uri[]> filePathCallback){
        return false;
    }

    public void setIsLaunchURLWithBrowser(boolean isLaunchURLWithBrowser){
        mIsLaunchURLWithBrowser = isLaunchURLWithBrowser;
    }

    /**
     * Float values are cast to int, which truncates them: 10.7 becomes 10. The cast to
     * RelativeLayout.LayoutParams holds because the WebView was added to this RelativeLayout.
     */
    public void setWebViewMargins( float left, float top, float right, float bottom){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
        params.setMargins((int)left, (int)top, (int)right, (int)bottom);
        mWebView.setLayoutParams(params);
    }
    /**
     x,y width , height
     */
    public void setWebViewFrames( int x, int y, int width, int height){
        // Width and height replace the view's size, and x and y are applied as left and top
        // margins, all in pixels.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
        params.width = width;
        params.height = height;
        params.leftMargin = x;
        params.topMargin = y;
        mWebView.setLayoutParams(params);
    }

    /**
     * A positive value hides the layout, while zero or a negative value shows it. For example, 1
     * gives GONE and 0 gives VISIBLE. The touch handling below is then set to match.
     */
    public void setIsVisible(int visible){
        if(visible > 0)
            setVisibility(View.GONE);
        else
            setVisibility(View.VISIBLE);
        checkCustomerKeyboard(visible);
    }

    /**
     * When shown, the WebView takes focus and a touch listener takes it back on each down or up
     * event, so page inputs can keep keyboard focus. When hidden, the listener is removed.
     */
    public void checkCustomerKeyboard(int visible) {
        if(visible > 0) mWebView.setOnTouchListener(null);
        else {
            mWebView.requestFocus(View.FOCUS_DOWN);
            mWebView.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    // Returning false leaves the touch unconsumed, so the WebView still handles
                    // scrolling and clicks.
                    return false;
                }
            });
        }
    }

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE return false.
     */
    public boolean getIsVisible(){
        if(getVisibility() == View.VISIBLE)
            return true;
        return false;
    }

    /**
     * Sets overview mode and wide viewport together, so the page is laid out wide and then fitted
     * to the screen.
     */
    public void setUseWideViewPort(boolean useWideViewPort){
        mWebView.getSettings().setLoadWithOverviewMode(useWideViewPort);
        mWebView.getSettings().setUseWideViewPort(useWideViewPort);
    }

    private class ZenteFenUnityWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // WebView reports progress from 0 to 100, which drives the bar directly.
            mProgressBar.setProgress(newProgress);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return showFileChooser(filePathCallback);
        }
    }

    private class ZenteFenUnityWebViewClient extends WebViewClient {

        /**
         * The bar is shown when each page starts and hidden when it finishes.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted( view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        /**
         * Schemes are matched with indexOf, so they can appear anywhere in the URL, and the first
         * matching branch wins. Every custom-scheme branch returns true, so the WebView never
         * tries to load those URLs itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            Resources resources = getContext().getResources();
            if (url.indexOf("alert://,") >= 0){
                String[] splitString = url.split(",");
                // The URL is split on raw commas. Since decoding happens after the split, a comma
                // inside the message has to be sent encoded as %2C.
                if(splitString.length == 2){
                    String msg = url.replace("alert://,", "");
                    msg = URLDecoder.decode(msg);

                    AlertDialog dialog = mAlertDialogBuilder.create();
                    dialog.setMessage(msg);
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), (Message)null);
                    dialog.show();
                }
                else if(splitString.length == 3){
                    // With three parts, the third part is the message, and a session status string
                    // is also sent to the socket. Any other part count shows nothing, but the URL
                    // is still consumed.
                    String msg = URLDecoder.decode(splitString[2]);

                    AlertDialog dialog = mAlertDialogBuilder.create();
                    dialog.setMessage(msg);
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), (Message)null);
                    dialog.show();

                    GSNativeMethod.sendSocketString("session_status [1]");
                }
                return true;
            } else if (url.indexOf("confirm://,") >= 0){
                final String[] splitString = url.split(",");
                if(splitString.length > 2){
                    String msg = URLDecoder.decode(splitString[1]);

                    AlertDialog dialog = mAlertDialogBuilder.create();
                    dialog.setMessage(msg);
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(android.R.string.cancel), (Message)null);
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The script URL is posted as a notification before it is run in the
                            // page.
                            GSNativeMethod.postNotificationMessageWithValue("NotifySetUrlInCrashlyticsLog", String.format("javascript:%s", splitString[2]));
                            view.loadUrl(String.format("javascript:%s", splitString[2]));
                        }
                    });
                    dialog.show();
                }
                return true;
            } else if (url.indexOf("update://,") >= 0) {
                // The socket status is sent at once, while the notification goes through
                // runOnGLThread so that it is posted on the GL thread.
                GSNativeMethod.sendSocketString("session_status [1]");
                GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        GSNativeMethod.postNotificationMessage("NotifyWebViewGetUpdateURL");
                    }
                });
                return true;
            }else if (url.indexOf("open_purchase://") >= 0) {
                // Posts the purchase-opening notification on the GL thread.
                GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                    @Override
                    public void run() {
                        GSNativeMethod.postNotificationMessage("NotifyEventOpenPurchase");
                    }
                });
                return true;
            } else if (url.indexOf("sylelor://") >= 0) {
                url = url.replace("sylelor://", "http://");
                URL parsedUrl = null;
                try {
                    parsedUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (parsedUrl != null) {
                    final String query_str = parsedUrl.getQuery();
                    // Only a non-empty query is forwarded; a URL without one is consumed without
                    // any effect.
                    if (query_str != null && query_str.length() > 0)
                        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {

                            @Override
                            public void run() {
                                GSNativeMethod.postNotificationMessageWithValue("NotifyWebViewAction", query_str);
                            }
                        });
                }
                return true;
            }
            else if(mIsLaunchURLWithBrowser){
                // 一律在外部瀏覽器開啟
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            // With no scheme matched and browser launching off, the default handling lets the
            // WebView load the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
