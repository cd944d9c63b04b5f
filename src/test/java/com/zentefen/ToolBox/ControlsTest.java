/*
 * Tests the custom views under Robolectric. The clear-text icon on ZenteFenEditText should appear
 * only after text is set in code, and a tap near its right edge should clear the text.
 * ZenteFenCircleImageView should spin endlessly until it is stopped. Both popup layouts should
 * show the page title, hand their WebView to a new-window transport, and report a close click.
 * Each test gets a fresh activity, because JUnit creates a new instance for every test method.
 */
package com.zentefen.ToolBox;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylelor.GSWebViewPopupLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The controls. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void clearTextIconShowsWithTextAndATapOnItClears() {
        ZenteFenEditText edit = new ZenteFenEditText(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.cleartext, "true").build());
        // A 200×60 layout puts the touch at x=190 inside the right-hand drawable's area. Index 2
        // of getCompoundDrawables is the right drawable.
        edit.layout(0, 0, 200, 60);

        edit.setText("abc");
        assertNotNull(edit.getCompoundDrawables()[2]);
        long now = SystemClock.uptimeMillis();
        edit.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 190, 30, 0));
        assertEquals("", edit.getText().toString());
        assertNull(edit.getCompoundDrawables()[2]);

        // text given by the layout shows no icon, so a press at the right edge leaves it
        ZenteFenEditText given = new ZenteFenEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cleartext, "true").addAttribute(android.R.attr.text, "kept").build());
        given.layout(0, 0, 200, 60);
        assertNull(given.getCompoundDrawables()[2]);
        given.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 190, 30, 0));
        assertEquals("kept", given.getText().toString());

        ZenteFenEditText plain = new ZenteFenEditText(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.cleartext, "false").build());
        plain.setText("abc");
        assertNull(plain.getCompoundDrawables()[2]);
    }

    @Test
    public void circleImageSpinsUntilStopped() {
        ZenteFenCircleImageView circle = new ZenteFenCircleImageView(activity);

        circle.startAnimation();
        Animation spin = circle.getAnimation();
        // Width, height and parent size are 100, so the pivot is the centre (50, 50).
        spin.initialize(100, 100, 100, 100);
        spin.setStartTime(0);
        Transformation half = new Transformation();
        spin.getTransformation(500, half);
        float[] corner = {0, 0};
        half.getMatrix().mapPoints(corner);
        // After 500 ms, the corner (0, 0) has moved to (100, 100), which is half a turn about (50,
        // 50).
        assertArrayEquals(new float[]{100, 100}, corner, 0.01f);
        assertEquals(Animation.INFINITE, spin.getRepeatCount());

        circle.stopAnimation();
        assertNull(circle.getAnimation());
    }

    @Test
    public void popupsShowTitleCloseAndTakeTheNewWindow() {
        checkPopup(new WebViewPopupLayout(activity));
        checkPopup(new GSWebViewPopupLayout(activity));
    }

    private void checkPopup(FrameLayout popup) {
        // Both layouts are expected to share the same child order: the title at 0, the close
        // control at 1 and the WebView at 2.
        ViewGroup frame = (ViewGroup) popup.getChildAt(0);
        TextView title = (TextView) frame.getChildAt(0);
        WebView page = (WebView) frame.getChildAt(2);

        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Daily reward");
        assertEquals("Daily reward", title.getText().toString());

        List<View> closed = new ArrayList<>();
        WebView.WebViewTransport transport = new WebView(activity).new WebViewTransport();
        // The two popup classes have no common type declaring setWebViewTransport, so each one is
        // cast separately.
        if (popup instanceof GSWebViewPopupLayout) {
            ((GSWebViewPopupLayout) popup).setWebViewTransport(transport, closed::add);
        } else {
            ((WebViewPopupLayout) popup).setWebViewTransport(transport, closed::add);
        }
        // The transport should receive the popup's own WebView, so the new window opens in it.
        assertSame(page, transport.getWebView());
        frame.getChildAt(1).performClick();
        assertEquals(1, closed.size());
    }
}
