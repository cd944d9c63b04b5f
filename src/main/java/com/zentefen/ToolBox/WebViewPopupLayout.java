/*
 * Builds a popup panel in code: a translucent, round-cornered frame holding a blue title bar, a
 * close icon over the title bar's right end, and a WebView filling the space below. The owner
 * calls setWebViewTransport to install the close handler and to place the inner WebView into a
 * WebView.WebViewTransport, so that WebView becomes the target of a new-window request. Page
 * titles reported through the chrome client are shown in the title bar as a scrolling marquee. The
 * WebView is destroyed when the layout leaves the window, so a detached instance can't be shown
 * again.
 */
package com.zentefen.ToolBox;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebViewPopupLayout extends FrameLayout{

    private TextView mTitleTextView;
    private ImageView mCloseImageView;
    private WebView mWebView;

    public WebViewPopupLayout(Context context) {
        super(context);
        initialize(context);
    }

    public WebViewPopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public WebViewPopupLayout(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After destroy the WebView can't load anything, so this layout isn't meant to be
        // reattached.
        mWebView.destroy();
    }

    public void setWebViewTransport(WebView.WebViewTransport transport, View.OnClickListener closedListener) {
        mCloseImageView.setOnClickListener(closedListener);
        // The transport carries this layout's WebView back to whoever issued the new-window
        // request, so the popup page loads here.
        transport.setWebView(mWebView);
    }

    private void initialize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Converts dp to pixels, truncating: at density 2.0, margin is 12px, itemHeight 48px and
        // itemPadding 8px.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
        int itemHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
        int itemPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);

        RelativeLayout parent = new RelativeLayout(context);
        {
            GradientDrawable drawable = new GradientDrawable();
            // The ARGB alpha 0x99 is 153/255, about 60 percent opaque black.
            drawable.setColor(0x99000000);
            drawable.setCornerRadius(margin);
            parent.setBackgroundDrawable(drawable);
            parent.setPadding(margin, margin, margin, margin);
        }
        RelativeLayout.LayoutParams relParams;
        {

            relParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mTitleTextView = new TextView(context);
            // The right padding equals the close icon's width (itemHeight), so title text stops
            // before it instead of running beneath it.
            mTitleTextView.setPadding(itemPadding, 0, itemHeight, 0);
            mTitleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            mTitleTextView.setBackgroundColor(0xff359ad6);
            mTitleTextView.setSingleLine(true);
            mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll without end, but it only runs while
            // the view is selected.
            mTitleTextView.setMarqueeRepeatLimit(-1);
            mTitleTextView.setTextSize(14);
            mTitleTextView.setTextColor(0xffffffff);
            // The id lets the WebView's BELOW rule refer to the title bar.
            mTitleTextView.setId(1);
            parent.addView(mTitleTextView, LayoutParams.MATCH_PARENT, itemHeight);
        }
        {

            RelativeLayout.LayoutParams closeRelParams = new RelativeLayout.LayoutParams(itemHeight, itemHeight);
            closeRelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Added after the title, the square icon is drawn over the title bar's top-right
            // corner.
            closeRelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mCloseImageView = new ImageView(context);
            mCloseImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mCloseImageView.setImageResource(android.R.drawable.btn_dialog);
            parent.addView(mCloseImageView, closeRelParams);
        }
        {
            relParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            relParams.addRule(RelativeLayout.BELOW, mTitleTextView.getId());
            mWebView = new WebView(context);
            WebSettings settings = mWebView.getSettings();
            settings.setBuiltInZoomControls(true);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Together these let page scripts ask for new windows, not just navigate the current
            // one.
            settings.setSupportMultipleWindows(true);
            settings.setSupportZoom(false);
            mWebView.setWebChromeClient(new CustomWebChromeClient());
            // A plain WebViewClient keeps link navigation inside this WebView.
            mWebView.setWebViewClient(new WebViewClient());
            parent.addView(mWebView, relParams);
        }
        addView(parent, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    private class CustomWebChromeClient extends WebChromeClient
    {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            mTitleTextView.setText(title);
            // Selecting the view is what starts the marquee set up in initialize.
            mTitleTextView.setSelected(true);
        }
    }

    /**
     * Only touches not consumed by a child reach here, such as on the frame's padding.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 下辺にタッチのリモートが逃げないようにする
        return true;
    }
}
