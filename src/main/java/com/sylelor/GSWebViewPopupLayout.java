/*
 * Builds a popup that frames a JavaScript-enabled WebView in a translucent rounded box, below a
 * title bar that shows the page title as it arrives, with a close button over the bar's right end.
 * Every constructor runs initialize, so all three fields exist before any public method is called.
 * Callers either load a URL or hand the WebView to another page's WebViewTransport, passing the
 * close button's listener in the same call. They also forward onResume and onPause, and detaching
 * from the window destroys the WebView.
 */
package com.sylelor;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GSWebViewPopupLayout extends FrameLayout {

	private ImageView		mCloseImageView;
	private GSWebViewBase	mWebView;
	private TextView		mTitleTextView;

	public GSWebViewPopupLayout(Context context) {
		super(context);
		initialize(context);
	}

	public GSWebViewPopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public GSWebViewPopupLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Returning true claims every touch that reaches this layout without a child handling it, so
	 * taps on the frame's margins do not fall through to views underneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Because the WebView is destroyed here, a layout that has been removed from its window
		// must not be re-added or loaded again; build a new one instead.
		mWebView.destroy();
	}

	public void onResume() {
		mWebView.onResume();
	}

	public void onPause() {
		mWebView.onPause();
	}

	/**
	 * Lets a window opened by another WebView render in mWebView; the transport only takes effect
	 * once the caller sends the message that owns it.
	 */
	public void setWebViewTransport(WebView.WebViewTransport wt, OnClickListener closedListener) {
		mCloseImageView.setOnClickListener(closedListener);
		wt.setWebView(mWebView);
	}

	public void setWebViewURL(String url, OnClickListener closedListener) {
		setWebViewURL(url, closedListener, 0);
	}

	public void setWebViewURL(String url, OnClickListener closedListener, int backgroundColor) {
		mCloseImageView.setOnClickListener(closedListener);
		mWebView.loadUrl(url);
		// A colour of 0, which the two-argument overload passes, is fully transparent, so the dark
		// frame shows wherever the page has no background of its own.
		mWebView.setBackgroundColor(backgroundColor);
	}

	public void setWebViewListener(GSWebViewBase.IGSWebViewListener listener) {
		if(mWebView == null) return;
		mWebView.setWebViewListener(listener);
	}

	public void setWebViewFocusable(boolean focus) {
		if(mWebView == null) return;
		mWebView.setWebViewFocusable(focus);
	}

	public void requestWebViewFocus() {
		if(mWebView == null) return;
		if(mWebView.hasFocus() == false) {
			mWebView.requestFocus();
		}
	}

	private void initialize(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Sizes are given in dp and truncated to whole pixels; on a 2.0-density screen 6 dp gives
		// a 12 px margin and corner radius, 24 dp a 48 px title height and close button, and 4 dp
		// an 8 px text inset.
		int marginPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0F, displayMetrics);
		int imageViewSizePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0F, displayMetrics);
		int leftPaddingPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, displayMetrics);

		RelativeLayout backgroundRelativeLayout = new RelativeLayout(context);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(0x99000000);
		gradientDrawable.setCornerRadius(marginPx);
		backgroundRelativeLayout.setBackgroundDrawable(gradientDrawable);
		backgroundRelativeLayout.setPadding(marginPx, marginPx, marginPx, marginPx);

		//Set Title
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageViewSizePx);
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mTitleTextView = new TextView(context);
		// The right padding equals the close button's width, so the title text stops before the
		// button that overlaps the bar's right end.
		mTitleTextView.setPadding(leftPaddingPx, 0, imageViewSizePx, 0);
		mTitleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mTitleTextView.setBackgroundColor(0xFF359AD6);
		mTitleTextView.setSingleLine(true);
		mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A limit of -1 scrolls the marquee forever, but it only moves while the view is selected,
		// which onReceivedTitle sets.
		mTitleTextView.setMarqueeRepeatLimit(-1);
		mTitleTextView.setTextSize(14.0f);
		mTitleTextView.setTextColor(0xFFFFFFFF);
		// The id is what the WebView's BELOW rule refers to, so it must stay unique among this
		// RelativeLayout's children.
		mTitleTextView.setId(1);
		backgroundRelativeLayout.addView(mTitleTextView, LayoutParams.MATCH_PARENT, imageViewSizePx);

		// Set Close Button
		RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(imageViewSizePx, imageViewSizePx);
		imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mCloseImageView = new ImageView(context);
		mCloseImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mCloseImageView.setImageResource(android.R.drawable.btn_dialog);
		backgroundRelativeLayout.addView(mCloseImageView, imageViewLayoutParams);

		//Set WebView
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, mTitleTextView.getId());
		mWebView = new GSWebViewBase(context);
		mWebView.setSwallowKey(false);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				mTitleTextView.setText(title);
				mTitleTextView.setSelected(true);
			}

		});
		
		// A plain WebViewClient keeps link navigation inside this WebView instead of passing URLs
		// to another app.
		mWebView.setWebViewClient(new WebViewClient());
		backgroundRelativeLayout.addView(mWebView, layoutParams);
		addView(backgroundRelativeLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	}
}
