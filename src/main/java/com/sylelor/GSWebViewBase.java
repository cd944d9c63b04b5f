/*
 * A WebView that gives pages a "GSWebViewBase" JavaScript object, passing strings to the listener
 * and upload requests to GSWebView. It always consumes the back key and tells the listener only
 * when swallowKey is false.
 */
package com.sylelor;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 遊戲使用的WebView
 * 網頁可透過JavaScript介面"GSWebViewBase"把字串傳給遊戲伺服器(sendString)
 * swallowKey為false時, 返回鍵交給IGSWebViewListener.onKeyDownSwallowKeyNO處理
 */
public class GSWebViewBase extends WebView {

    /**
     * Callbacks from the web view to its owner.
     */
    public interface IGSWebViewListener {
        void sendString(String msg);

        void onKeyDownSwallowKeyNO();
    }

    private IGSWebViewListener mWebViewListener;
    /**
     * Defaults to true, so by default the back key is consumed without telling the listener.
     */
    private boolean mSwallowKey = true;

    public GSWebViewBase(Context context) {
        super(context);
        // Registered in the constructor, so the object exists for every page this view loads.
        addJavascriptInterface(new GSWebViewJSInterface(), "GSWebViewBase");
    }

    public void setSwallowKey(boolean swallowKey) {
        mSwallowKey = swallowKey;
    }

    public void setWebViewFocusable(boolean focusable) {
        setFocusable(focusable);
        setFocusableInTouchMode(focusable);
    }

    public void setWebViewListener(IGSWebViewListener listener) {
        mWebViewListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mSwallowKey && mWebViewListener != null) {
                mWebViewListener.onKeyDownSwallowKeyNO();
            }
            // The back key is always consumed, so the WebView never navigates back in its history.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These methods run on a WebView background thread, not the UI thread.
     */
    private final class GSWebViewJSInterface {
        @JavascriptInterface
        public void sendString(final String msg) {
            if (mWebViewListener != null) {
                // Messages are dropped while no listener is set.
                mWebViewListener.sendString(msg);
            }
        }

        @JavascriptInterface
        public void uploadImage(final String callback) {
            // Passes this view, so the later reply reaches the page that asked for the upload.
            GSWebView.requestUploadImage(GSWebViewBase.this, callback);
        }
    }
}
