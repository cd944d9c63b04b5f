/*
 * Tests the game's web layer, GameActivity.mWebLayout, by driving the single GSWebViewBase inside
 * it through Robolectric's WebView shadow. It covers loading and placing pages, the client's
 * handling of the special link schemes that reach the game, and the page-side JavaScript interface
 * and file chooser. NativeGame's recorded calls show what reached the game, and started-activity
 * queues show what was launched. The last test destroys the activity to check that the view and
 * shared instance are released.
 */
package com.sylelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.sylelor.activity.GameActivity;
import com.sylelor.nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's web layer, GSWebView on SylelorCocos2dWebLayout. */
@RunWith(RobolectricTestRunner.class)
public class GSWebViewTest {

    /**
     * Returns the first GSWebViewBase child of the layer and fails the test if there is none.
     */
    private static GSWebViewBase webView() {
        for (int i = 0; i < GameActivity.mWebLayout.getChildCount(); i++) {
            if (GameActivity.mWebLayout.getChildAt(i) instanceof GSWebViewBase) {
                return (GSWebViewBase) GameActivity.mWebLayout.getChildAt(i);
            }
        }
        throw new AssertionError("no web view");
    }

    /**
     * Recorded calls as one string, so a whole call list can be compared in one assertion.
     */
    private static String calls(String method) {
        return NativeGame.calls(method).toString();
    }

    @Test
    public void loadsShowsAndPlacesThePage() {
        GameRun.launch();
        GSWebView layer = GameActivity.mWebLayout;

        // A plain path is loaded as a file: URL.
        layer.loadURL("/data/page.html", true);
        assertEquals("file:/data/page.html", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getUseWideViewPort());

        // Content is loaded as text/html data, not as a URL.
        layer.loadContent("<p>news</p>", false);
        ShadowWebView.LoadDataWithBaseURL content = shadowOf(webView()).getLastLoadDataWithBaseURL();
        assertEquals("<p>news</p>", content.data);
        assertEquals("text/html", content.mimeType);

        // 0 shows the layer and 1 hides it with GONE.
        layer.setIsVisible(0);
        assertTrue(layer.getIsVisible());
        // A WebView under Robolectric takes no focus (its engine is a stand-in): read the touch hook.
        View.OnTouchListener focusOnTouch = shadowOf(webView()).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        // The touch hook returns false, so the touch still reaches the WebView after the focus
        // request.
        assertFalse(focusOnTouch.onTouch(webView(), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        layer.setIsVisible(1);
        assertEquals(View.GONE, layer.getVisibility());
        // Hiding the layer also removes the touch hook.
        assertNull(shadowOf(webView()).getOnTouchListener());

        // Margins are given in the order left, top, right, bottom.
        layer.setWebViewMargins(1, 2, 3, 4);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView().getLayoutParams();
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
        // Frames are x, y, width, height: x and y become the left and top margins.
        layer.setWebViewFrames(10, 20, 300, 200);
        params = (RelativeLayout.LayoutParams) webView().getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
    }

    @Test
    public void specialLinksReachTheGame() {
        GameActivity game = GameRun.launch().get();
        GSWebViewBase view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Fields follow a comma and are percent-decoded. With one field it only shows the message
        // and sends nothing to the socket.
        assertTrue(client.shouldOverrideUrlLoading(view, "alert://,Hello%20there"));
        assertEquals("Hello there", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("[]", calls("GSNativeMethod.sendSocketString"));
        // With two fields the last one is the message, and "session_status [1]" is sent to the
        // socket.
        assertTrue(client.shouldOverrideUrlLoading(view, "alert://,x,Bye"));
        assertEquals("Bye", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("[GSNativeMethod.sendSocketString[session_status [1]]]", calls("GSNativeMethod.sendSocketString"));

        // The second field is JavaScript, run only when the positive button is clicked.
        assertTrue(client.shouldOverrideUrlLoading(view, "confirm://,Sure%3F,buy(3)"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:buy(3)", shadowOf(view).getLastLoadedUrl());
        // The URL just loaded is also posted as a notification value.
        assertEquals("[GSNativeMethod.postNotificationMessageWithValue[NotifySetUrlInCrashlyticsLog, javascript:buy(3)]]",
                calls("GSNativeMethod.postNotificationMessageWithValue"));

        assertTrue(client.shouldOverrideUrlLoading(view, "update://,"));
        assertTrue(client.shouldOverrideUrlLoading(view, "open_purchase://"));
        assertTrue(client.shouldOverrideUrlLoading(view, "sylelor://game?action=open&id=7"));
        ShadowLooper.idleMainLooper();
        // One more socket send happens among these three links, for two in total.
        assertEquals(2, NativeGame.calls("GSNativeMethod.sendSocketString").size());
        assertEquals("[GSNativeMethod.postNotificationMessage[NotifyWebViewGetUpdateURL], GSNativeMethod.postNotificationMessage[NotifyEventOpenPurchase]]",
                calls("GSNativeMethod.postNotificationMessage"));
        // For the sylelor scheme, the query string becomes the notification value.
        assertEquals("[NotifyWebViewAction, action=open&id=7]",
                NativeGame.calls("GSNativeMethod.postNotificationMessageWithValue").get(1).args.toString());

        ShadowActivity shadowGame = shadowOf(game);
        // Drains activities started earlier so the checks below see only what these links start.
        while (shadowGame.getNextStartedActivity() != null) { }
        // By default an http link is left to the WebView: false is returned and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://news.example/"));
        assertNull(shadowGame.getNextStartedActivity());
        GameActivity.mWebLayout.setIsLaunchURLWithBrowser(true);
        // With browser launching on, the link is consumed and opened with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://news.example/"));
        Intent browser = shadowGame.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/", browser.getDataString());
    }

    @Test
    public void pageTalksToTheGameAndGetsItsPicture() throws Exception {
        ActivityController<GameActivity> controller = GameRun.launch();
        GameActivity.mWebLayout.loadURL("https://game-portal.example/event", false);
        GSWebViewBase view = webView();

        Object page = shadowOf(view).getJavascriptInterface("GSWebViewBase");
        // The bridge method may sit on a non-public class, so access is opened before invoking.
        Method sendString = page.getClass().getMethod("sendString", String.class);
        sendString.setAccessible(true);
        // The page's string is forwarded unchanged to the socket.
        sendString.invoke(page, "join_event [5]");
        assertEquals("[GSNativeMethod.sendSocketString[join_event [5]]]", calls("GSNativeMethod.sendSocketString"));

        // A one-slot array lets the callback lambda store the chosen URIs.
        Uri[][] picked = new Uri[1][];
        // Returning true means the chooser was taken over; the pick goes out as an
        // ACTIVITY_IMAGE_TO_WEB_BASIC request.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> picked[0] = uris, null));
        ShadowActivity.IntentForResult chooser = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/12");
        shadowOf(controller.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        // The picked URI is handed back to the page's callback as a one-element array.
        assertEquals(Arrays.asList(image), Arrays.asList(picked[0]));

        // Destroying the activity destroys the web view and clears the shared GSWebView instance.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(GSWebView.getSharedInstance());
    }
}
