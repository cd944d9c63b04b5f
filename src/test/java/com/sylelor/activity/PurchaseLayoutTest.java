/*
 * Tests the purchase web page layer and Google Play purchasing from the game's side. startPage
 * launches GameActivity and opens the page through PurchaseLayout's JNI entry point. js() then
 * plays a page command through the WebView's "zentefen" JavaScript interface and drains the main
 * looper, so that the result can be checked as the WebView's last loaded URL, engine events,
 * native calls, started intents or alert dialogs. The paid purchase test adds PaidBilling and a
 * local HTTP server for the return URLs, and tearDown removes PaidBilling after every test.
 */
package com.sylelor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.billingclient.api.PaidBilling;
import com.sun.net.httpserver.HttpServer;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSPurchase;
import com.sylelor.GSWebViewBase;
import com.sylelor.GSWebViewPopupLayout;
import com.sylelor.GameRun;
import com.sylelor.nativegame.NativeGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase page (PurchaseLayout's static calls, popups, the page's "zentefen" commands) and Google Play purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseLayoutTest {

    /**
     * Set by startPage, or by tests that launch the game directly, so that helpers and asserts can
     * reach the activity.
     */
    private GameActivity game;

    @Before
    public void setUp() {
        GameRun.clearRequests();
    }

    @After
    public void tearDown() {
        // Removes PaidBilling after every test, so a test that installs it cannot make purchases
        // succeed in the tests that follow.
        PaidBilling.uninstall();
    }

    private GSWebViewBase startPage(String url) throws Exception {
        game = GameRun.launch().get();
        // The four float arguments set the page's placement; the test below reads 20 back as the
        // top margin and 30 as the right margin.
        GameRun.jni(PurchaseLayout.class, "showWebView", url, 10f, 20f, 30f, 40f);
        return child(GameActivity.mPurchaseLayout, GSWebViewBase.class);
    }

    /**
     * Searches direct children only, not deeper, and returns the first child of the type, or null
     * when there is none.
     */
    private static <T extends View> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) {
                return type.cast(parent.getChildAt(i));
            }
        }
        return null;
    }

    private static void js(WebView webView, String json) throws Exception {
        // Gets the object the page code registered under the name "zentefen", the same path a
        // page's JavaScript call would take.
        Object bridge = shadowOf(webView).getJavascriptInterface("zentefen");
        Method run = bridge.getClass().getDeclaredMethod("runOnAndroidJavaScript", String.class);
        // setAccessible lets the reflective call through whatever access the bridge class or its
        // method declares.
        run.setAccessible(true);
        run.invoke(bridge, json);
        // Handlers may post their work to the main thread, so the looper is drained before any
        // assertion runs.
        ShadowLooper.idleMainLooper();
    }

    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String engineEvents() {
        return NativeGame.calls("Cocos2dxJavascriptJavaBridge.evalString").toString();
    }

    @Test
    public void showWebViewWithMarginsThenHideGivesFocusBack() throws Exception {
        GSWebViewBase webView = startPage("http://127.0.0.1/shop");

        assertEquals(View.VISIBLE, GameActivity.mPurchaseLayout.getVisibility());
        assertEquals("http://127.0.0.1/shop", loaded(webView));
        RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(20, margins.topMargin);
        assertEquals(30, margins.rightMargin);

        webView.requestFocus();
        GameRun.jni(PurchaseLayout.class, "setWebViewVisible", false);
        assertEquals(View.GONE, GameActivity.mPurchaseLayout.getVisibility());
        // Hiding the page must move focus from the WebView back to the game's GL surface.
        assertTrue(GSGameInstance.getSharedInstance().getGLSurfaceView().isFocused());
    }

    @Test
    public void teachPopupClosesByButtonAndWindowOpenPopupClosesByBack() throws Exception {
        game = GameRun.launch().get();
        GameRun.jni(PurchaseLayout.class, "openTeachView", "http://127.0.0.1/teach");
        GSWebViewPopupLayout teach = child(GameActivity.mPurchaseLayout, GSWebViewPopupLayout.class);
        ViewGroup frame = (ViewGroup) teach.getChildAt(0);
        assertEquals("http://127.0.0.1/teach", loaded(child(frame, GSWebViewBase.class)));
        // The ImageView in the teach popup's frame acts as the close button, and a click removes
        // the whole popup layout.
        child(frame, ImageView.class).performClick();
        assertNull(child(GameActivity.mPurchaseLayout, GSWebViewPopupLayout.class));

        GSWebViewBase webView = child(GameActivity.mPurchaseLayout, GSWebViewBase.class);
        // Simulates the page calling window.open: the WebChromeClient receives a Message that
        // carries a WebViewTransport. It must return true and put the popup's WebView into the
        // transport.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, created));
        GSWebViewPopupLayout popup = child(GameActivity.mPurchaseLayout, GSWebViewPopupLayout.class);
        assertEquals(child((ViewGroup) popup.getChildAt(0), GSWebViewBase.class), transport.getWebView());

        // the WebView hands a key it leaves unhandled to View's onKeyDown (Robolectric's provider does not)
        webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // The back key on the page closes the window.open popup.
        assertNull(child(GameActivity.mPurchaseLayout, GSWebViewPopupLayout.class));
    }

    @Test
    public void goHomeLoadsBillingUrlWithDeviceAndPaymentBits() throws Exception {
        GSWebViewBase webView = startPage("http://127.0.0.1/shop");
        PurchaseLayout.getInstance().webviewGoHome();

        Uri home = Uri.parse(loaded(webView));
        // Clearing the query compares only the scheme, host and path of the billing URL.
        assertEquals("https://www.billing.example/mobile/bill.php", home.buildUpon().clearQuery().build().toString());
        assertEquals(String.valueOf(GSDeviceInfo.getGameNumber()), home.getQueryParameter("game"));
        assertEquals(GSDeviceInfo.getBundleID(), home.getQueryParameter("bundleID"));
        assertEquals(GSDeviceInfo.getGameVersion(), home.getQueryParameter("version"));
        // The raw encoded query is searched with & on both sides, so deviceName has to sit between
        // two other parameters.
        assertTrue(home.getEncodedQuery().contains("&deviceName=" + GSDeviceInfo.getDeviceName() + "&"));
        assertEquals(GSDeviceInfo.getUUID(), home.getQueryParameter("machineid"));
        // the stand-in connects, so after setup V3 billing is on: 8 + 1
        assertTrue(GSPurchase.getInstance().getV3Enable());
        // The value is 9 here, and the page's payment_bits parameter has to carry that same
        // number.
        assertEquals(Integer.valueOf(9), GameRun.jni(GameInstance.class, "getPaymentBit_"));
        assertEquals("9", home.getQueryParameter("payment_bits"));
    }

    @Test
    public void pageCommandsReachTheirHandlers() throws Exception {
        GSWebViewBase webView = startPage("http://127.0.0.1/shop");

        js(webView, "{\"cmd\":\"browser\",\"url\":\"http://127.0.0.1/pay?id=1\"}");
        // The browser command loads the URL with the session key and a rand parameter appended
        // after the page's own query.
        assertTrue(loaded(webView).startsWith("http://127.0.0.1/pay?id=1&PSKEY=session-key&rand="));

        js(webView, "{\"cmd\":\"set_gmoney\",\"gmoney\":\" 1200 \"}");
        assertTrue(engineEvents().contains("NotifyPurchaseRecord"));
        // A numeric gmoney value, given here with spaces around it, produces a purchase record
        // event and exactly one session_status socket message.
        assertEquals("[GSNativeMethod.sendSocketString[session_status [1]]]", NativeGame.calls("GSNativeMethod.sendSocketString").toString());
        // text is no number: only a debug log goes out (its UDP send is held here, never sent)
        Field executor = Class.forName("com.sylelor.sdk.misc.SocketRequest").getDeclaredField("socketExecutor");
        executor.setAccessible(true);
        Object realExecutor = executor.get(null);
        List<Runnable> held = new ArrayList<>();
        executor.set(null, (Executor) held::add);
        try {
            js(webView, "{\"cmd\":\"set_gmoney\",\"gmoney\":\"abc\"}");
        } finally {
            executor.set(null, realExecutor);
        }
        // Exactly one send was queued, and the number of sendSocketString calls stayed at 1, so
        // text that is not a number sends no session status.
        assertEquals(1, held.size());
        assertEquals(1, NativeGame.calls("GSNativeMethod.sendSocketString").size());

        js(webView, "{\"cmd\":\"smsapp\",\"body\":\"hi\",\"phone\":\"0912\"}");
        Intent sms = shadowOf(game).getNextStartedActivity();
        // The smsapp command opens an smsto: intent for the phone number, with the body in the
        // sms_body extra.
        assertEquals(Uri.parse("smsto:0912"), sms.getData());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        GameInstance.getSharedInstance().savePurchaseData("signedData=x");
        js(webView, "{\"cmd\":\"del_purchase\"}");
        // del_purchase has to clear the stored purchase data.
        assertNull(GameInstance.getSharedInstance().loadPurchaseData());

        js(webView, "{\"cmd\":\"request_drt\",\"return\":\"http://127.0.0.1/back?\"}");
        // The request_drt reply is loaded after a delay, so the looper runs 500 ms of posted work
        // before the URL is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The drt value is empty here, and the return URL gets the container bundle ID, the
        // session key and the bundleID added.
        assertTrue(loaded(webView).startsWith("http://127.0.0.1/back?drt=&go2Android=" + GSDeviceInfo.getContainerBundleID() + "&PSKEY=session-key&bundleID="));

        js(webView, "{\"cmd\":\"go_play\"}");
        assertTrue(NativeGame.calls("GSNativeMethod.postNotificationMessage").toString().contains("NotifyPurchaseGoQuickPlay"));
    }

    @Test
    public void unpaidPaymentAlertsAndLoadsFailUrl() throws Exception {
        GSWebViewBase webView = startPage("http://127.0.0.1/shop");
        js(webView, "{\"cmd\":\"android_payment\",\"ret_url\":\"http://127.0.0.1/ok\",\"fail_url\":\"http://127.0.0.1/fail?\",\"productId\":\"gold_100\",\"payload\":\"p1\"}");

        // Without PaidBilling, Google purchase is unavailable. The same localized message shows in
        // an alert and is sent as msg on the fail URL, with success=0.
        String msg = game.getString(com.sylelor.android.ongtrumpoker.R.string.zentefen_purchase_google_unavailable);
        assertEquals(msg, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Uri fail = Uri.parse(loaded(webView));
        assertTrue(fail.toString().startsWith("http://127.0.0.1/fail?success=0&PSKEY=session-key&"));
        assertEquals(msg, fail.getQueryParameter("msg"));
        // A failed payment must not leave purchase data saved.
        assertNull(GameInstance.getSharedInstance().loadPurchaseData());
    }

    @Test
    public void paidPurchaseIsSavedReportedBlocksAnotherAndIsConsumed() throws Exception {
        PaidBilling.install();
        // Answers every return-URL request with 200 and no body (length -1), so the page loads
        // succeed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            GSWebViewBase webView = startPage(base + "/shop");
            String payment = "{\"cmd\":\"android_payment\",\"ret_url\":\"" + base + "/ok\",\"fail_url\":\"" + base + "/fail?\",\"productId\":\"gold_100\",\"payload\":\"p1\"}";
            js(webView, payment);

            String json = "{\"productId\":\"gold_100\",\"purchaseToken\":\"paid-token\",\"obfuscatedAccountId\":\"p1\"}";
            // The expected saved string is built from the purchase JSON and PaidBilling's
            // signature, the same way the purchase data should have been stored.
            String saved = GSPurchase.generateIabPurchase(json, PaidBilling.SIGNATURE);
            assertEquals(saved, GameInstance.getSharedInstance().loadPurchaseData());
            // The success URL carries the saved purchase data, the session key and a rnd
            // parameter, and the WebView has to load that same URL.
            URI success = GameRun.awaitRequest(base + "/ok?" + saved + "&PSKEY=session-key&rnd=");
            assertEquals(PaidBilling.TOKEN, Uri.parse(success.toString()).getQueryParameter("token"));
            assertEquals(success.toString(), loaded(webView));

            // A second payment while a purchase is still saved is refused, and the refusal shows
            // the unfinished-purchase alert.
            js(webView, payment);
            AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(game.getString(com.sylelor.android.ongtrumpoker.R.string.zentefen_purchase_has_unfinished),
                    shadowOf(blocked).getMessage().toString());

            // Consuming the token sends both the remove-page and the success events to the engine
            // and clears the saved data.
            js(webView, "{\"cmd\":\"consume_purchase\",\"token\":\"paid-token\",\"productId\":\"gold_100\"}");
            assertTrue(engineEvents().contains("NotifyRemovePurchaseWebView"));
            assertTrue(engineEvents().contains("NotifyPurchaseSuccess"));
            assertNull(GameInstance.getSharedInstance().loadPurchaseData());
            // consumed: resuming finds no old purchase to tell the game about
            GSPurchase.getInstance().onResume();
            ShadowLooper.idleMainLooper();
            assertTrue(NativeGame.calls("GSNativeMethod.postNotificationMessageWithValue").isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
