/*
 * The game's web layer. A page's file input or its JavaScript uploadImage call both open the
 * gallery with their own request code, and the results are delivered to
 * uploadImageToWebViewCallbackBasic or uploadImageToWebViewCallbackJS.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.sylelor.activity.SylelorCocos2dWebLayout;

import org.json.JSONObject;

/**
 * 遊戲的網頁層(GameActivity使用)
 * 網頁選擇檔案以ACTIVITY_IMAGE_TO_WEB_BASIC開啟相簿, 網頁上傳圖片以ACTIVITY_IMAGE_TO_WEB_JS開啟相簿,
 * 結果都經由GSPickers.onActivityResult回到這裡
 */
public class GSWebView extends SylelorCocos2dWebLayout {

    /**
     * Set to the most recently built instance.
     */
    private static GSWebView sSharedInstance;

    /**
     * The pending answer for a file-input chooser; it is null when no chooser is open.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * The web view and JavaScript function name from the latest uploadImage call; a new request
     * overwrites them.
     */
    private static GSWebViewBase sUploadImageWebView;
    private static String sUploadImageCallback;

    public GSWebView(GSWebViewBase.IGSWebViewListener listener) {
        super(GSGameInstance.getSharedInstance().getActivity());
        setWebViewListener(listener);
        // A new instance replaces any earlier shared one.
        sSharedInstance = this;
    }

    public static GSWebView getSharedInstance() {
        return sSharedInstance;
    }

    /**
     * 網頁對話框需要一個可取得焦點的View
     */
    public void addMenuDummyTextView() {
        android.widget.TextView dummy = new android.widget.TextView(getContext());
        dummy.setFocusable(true);
        dummy.setFocusableInTouchMode(true);
        // A 1x1 view placed first among the children, so the layout keeps something that can take
        // focus.
        addView(dummy, 0, new LayoutParams(1, 1));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when no newer instance has replaced it.
        if (sSharedInstance == this) {
            sSharedInstance = null;
        }
    }

    @Override
    protected boolean showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        if (mFilePathCallback != null) {
            // A chooser that is still open is answered with null before the new one replaces it.
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        startImagePicker(GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC);
        // Returning true tells the WebView this code will answer the callback.
        return true;
    }

    static void requestUploadImage(GSWebViewBase webView, String callback) {
        sUploadImageWebView = webView;
        sUploadImageCallback = callback;
        // JavaScript interface calls arrive off the UI thread, so the picker is started on the UI
        // thread.
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                startImagePicker(GSPickers.ACTIVITY_IMAGE_TO_WEB_JS);
            }
        });
    }

    private static void startImagePicker(int requestCode) {
        // ACTION_GET_CONTENT with an image MIME type lets the user pick any image source; the
        // result returns to the game Activity with the given request code.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        GSGameInstance.getSharedInstance().getActivity().startActivityForResult(intent, requestCode);
    }

    public void uploadImageToWebViewCallbackBasic(int requestCode, int resultCode, Intent data) {
        if (mFilePathCallback == null) {
            return;
        }
        Uri[] result = null;
        // A cancelled pick or missing data gives null, which tells the page that no file was
        // chosen.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        mFilePathCallback.onReceiveValue(result);
        // Cleared so that the next chooser does not answer this callback again.
        mFilePathCallback = null;
    }

    public void uploadImageToWebViewCallbackJS(final String reply) {
        if (sUploadImageWebView == null || sUploadImageCallback == null) {
            return;
        }
        final GSWebViewBase webView = sUploadImageWebView;
        // JSONObject.quote turns reply into a JS string literal; for example, callback "onImg" and
        // reply a"b give javascript:onImg("a\"b").
        final String script = String.format("javascript:%s(%s)", sUploadImageCallback, JSONObject.quote(reply));
        // loadUrl is posted to the UI thread because WebView calls belong there.
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }
}
