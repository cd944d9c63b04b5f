/*
 * Tests the Twitter helper against a local stub of the Twitter API that the class starts once and
 * shares across every test. The authorize flow is driven by hand. After the helper shows its
 * dialog, the test fetches the dialog's authorize page itself and stops at the 302. It then gives
 * the redirect target to the dialog's WebViewClient, the way a WebView would. Listener callbacks
 * are recorded in order by Heard and waited for by running the main looper. Because the stub's
 * request log builds up across tests, most checks look at the newest matching request.
 */
package com.zentefen.GameCenter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.sylelor.twitterstub.TwitterStubServer;
import com.zentefen.ToolBox.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import twitter4j.ResponseList;
import twitter4j.User;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Twitter, against the stand-in Twitter API server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ZenteFenTwitterHelperTest {

    /**
     * Passed to authorize, and expected to come back as oauth_callback on the stub's request_token
     * call.
     */
    private static final String CALLBACK = "zentefen-twitter://callback";
    private static TwitterStubServer server;

    /** What the caller's listener heard. */
    private static final class Heard implements ZenteFenTwitterHelper.DialogListener {
        /**
         * Event names in the order the callbacks ran, so a test can check that exactly one
         * callback fired.
         */
        final List<String> events = new ArrayList<>();
        Bundle complete;

        @Override public void onTwitterComplete(Bundle values) { complete = values; events.add("complete"); }
        @Override public void onTwitterError() { events.add("error"); }
        @Override public void onTwitterError2() { events.add("error2"); }
        @Override public void onTwitterCancel() { events.add("cancel"); }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TwitterStubServer();
        // The same call runs again in a finally block after a test overrides twitter4j URL
        // properties.
        server.pointTwitter4jHere();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ZenteFenTwitterHelper signedIn(String token) {
        ZenteFenTwitterHelper helper = new ZenteFenTwitterHelper();
        helper.setOAuthConsumer("consumer-key", "consumer-secret");
        helper.setOAuthAccessToken(token, "secret-of-" + token);
        return helper;
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** authorize, then what WebView does with the dialog's page: load it, follow its redirect. */
    private static Dialog authorizeAndFollowRedirect(Heard heard) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZenteFenTwitterHelper helper = new ZenteFenTwitterHelper();
        helper.setOAuthConsumer("consumer-key", "consumer-secret");
        helper.authorize(activity, CALLBACK, heard);
        await(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.zentefen_webdialog_webview);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.baseUrl() + "oauth/authorize?oauth_token=request-"));

        // Redirects are turned off so the 302 and its Location can be read. The Location is the
        // callback the dialog must handle.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        // Closing the stream releases the connection back to the pool.
        connection.getInputStream().close();
        // shouldOverrideUrlLoading must return true, meaning the dialog handles the callback URL
        // itself and does not load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
        return dialog;
    }

    @Test
    public void authorizeShowsDialogThatFollowsCallbackToTokenAndSecret() throws Exception {
        server.deny = false;
        Heard heard = new Heard();
        Dialog dialog = authorizeAndFollowRedirect(heard);
        await(() -> heard.complete != null);

        assertFalse(dialog.isShowing());
        assertEquals(server.accessToken, heard.complete.getString(ZenteFenTwitterHelper.ACCESSTOKEN_TOKEN));
        assertEquals(server.accessTokenSecret, heard.complete.getString(ZenteFenTwitterHelper.ACCESSTOKEN_SECRET));
        // Exactly two entries are expected: the token and the secret.
        assertEquals(2, heard.complete.size());
        List<TwitterStubServer.Request> tokens = server.requests("/oauth/request_token");
        assertEquals(CALLBACK, tokens.get(tokens.size() - 1).param("oauth_callback"));
    }

    @Test
    public void deniedCallbackReachesCancel() throws Exception {
        server.deny = true;
        Heard heard = new Heard();
        Dialog dialog = authorizeAndFollowRedirect(heard);
        // A single idle is expected to be enough here for the cancel callback to run, and only
        // cancel may be recorded.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("cancel"), heard.events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedTokenStepsReachTheError() throws Exception {
        server.deny = false;
        try {
            // offline for the verifier-to-access-token exchange, then for the request token
            System.setProperty("twitter4j.oauth.accessTokenURL", "http://127.0.0.1:1/oauth/access_token");
            Heard exchange = new Heard();
            authorizeAndFollowRedirect(exchange);
            await(() -> !exchange.events.isEmpty());
            assertEquals(List.of("error"), exchange.events);

            // With the request-token URL also unreachable, authorize should fail before any dialog
            // appears and report the same error callback.
            System.setProperty("twitter4j.oauth.requestTokenURL", "http://127.0.0.1:1/oauth/request_token");
            Heard request = new Heard();
            ZenteFenTwitterHelper helper = new ZenteFenTwitterHelper();
            helper.setOAuthConsumer("consumer-key", "consumer-secret");
            helper.authorize(Robolectric.buildActivity(Activity.class).setup().get(), CALLBACK, request);
            await(() -> !request.events.isEmpty());
            assertEquals(List.of("error"), request.events);
        } finally {
            server.pointTwitter4jHere();
        }
    }

    @Test
    public void emptyTokenValuesKeepTheOldToken() {
        ZenteFenTwitterHelper helper = signedIn("7-kept");
        // An empty token and a null secret are each expected to be ignored, so the earlier token
        // stays in use.
        helper.setOAuthAccessToken("", "other-secret");
        helper.setOAuthAccessToken("8-new", null);
        helper.tweet("still the kept token");

        List<TwitterStubServer.Request> updates = server.requests("/1.1/statuses/update.json");
        assertEquals("7-kept", updates.get(updates.size() - 1).param("oauth_token"));
    }

    @Test
    public void sessionIsValidOnlyWithATokenNamingAUser() {
        ZenteFenTwitterHelper helper = new ZenteFenTwitterHelper();
        helper.setOAuthConsumer("consumer-key", "consumer-secret");
        assertFalse(helper.isSessionValid());

        helper.setOAuthAccessToken("7-token", "secret");
        assertTrue(helper.isSessionValid());

        // Validity is checked against the current token, so switching from a valid token to one
        // the stub maps to no user makes the session invalid again.
        helper.setOAuthAccessToken("no-user-token", "secret");
        assertFalse(helper.isSessionValid());
    }

    @Test
    public void followerIdsComeInRowsOfHundred() throws Exception {
        // With 250 followers, the expected rows are 100, 100 and 50. The stub numbers the IDs in
        // sequence from 1000, so row 1 starts at 1100, and the last ID is 1000 + 249 = 1249.
        server.followers = 250;
        long[][] rows = signedIn("7-token").getFollowerIDs();

        assertEquals(3, rows.length);
        assertEquals(100, rows[0].length);
        assertEquals(100, rows[1].length);
        assertEquals(50, rows[2].length);
        assertEquals(1000L, rows[0][0]);
        assertEquals(1100L, rows[1][0]);
        assertEquals(1249L, rows[2][49]);
        TwitterStubServer.Request request = server.requests("/1.1/followers/ids.json").get(0);
        // The user ID comes from the signed-in token, and cursor -1 asks for the first page.
        assertEquals("7", request.param("user_id"));
        assertEquals("-1", request.param("cursor"));
    }

    @Test
    public void lookupUsersReturnsTheUsers() throws Exception {
        ResponseList<User> users = signedIn("7-token").lookupUsers(new long[] {11, 12});

        assertEquals(2, users.size());
        assertArrayEquals(new long[] {11, 12}, new long[] {users.get(0).getId(), users.get(1).getId()});
        assertEquals("user12", users.get(1).getScreenName());
    }

    @Test
    public void tweetReachesServerWithItsText() {
        // The ampersand checks that the status text reaches the server form-encoded and comes back
        // decoded whole.
        signedIn("7-token").tweet("Royal flush & a win!");

        List<TwitterStubServer.Request> updates = server.requests("/1.1/statuses/update.json");
        assertEquals("Royal flush & a win!", updates.get(updates.size() - 1).param("status"));
    }

    @Test
    public void directMessageReachesServerWithItsText() {
        signedIn("7-token").sendDirectMessage("Join my table", 77L);

        String body = server.requests("/1.1/direct_messages/events/new.json").get(0).body;
        assertTrue(body, body.contains("\"recipient_id\":77"));
        assertTrue(body, body.contains("\"text\":\"Join my table\""));
    }

    @Test
    public void logoutClearsTheToken() {
        ZenteFenTwitterHelper helper = signedIn("7-token");
        helper.logout(RuntimeEnvironment.getApplication());

        assertFalse(helper.isSessionValid());
    }
}
