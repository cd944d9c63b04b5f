/*
 * Wraps a twitter4j client to sign a user in through an in-app web dialog, then read followers,
 * look up users, send direct messages and post statuses. authorize fetches a request token on a
 * background task and opens TwitterDialog on its authorization URL, and the dialog watches
 * navigations for the callback URL. An oauth_verifier found there goes through
 * mInnerDialogListener, which exchanges it for an access token on another background task,
 * installs it on mTwitter, and passes the token and secret to the caller's listener in the same
 * Bundle. setOAuthConsumer must run before authorize, because the request-token step builds a new
 * client from those credentials.
 */
package com.zentefen.GameCenter;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.R;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class ZenteFenTwitterHelper {

	/**
	 * Query parameters the callback URL can carry: denied means the user refused, and
	 * oauth_verifier completes the sign-in.
	 */
	private static final String DENIED = "denied";
    private static final String OAUTH_VERIFIER = "oauth_verifier";
    /**
     * Navigations under this prefix load inside the dialog's WebView; other URLs that are not the
     * callback open in an external viewer.
     */
    private static final String URL_PREFIX_API = "https://api.twitter.com/";
    private static final String TAG = "ZenteFenTwitterHelper";
    private static final boolean DEBUG_LOG = false;

    /**
     * Bundle keys under which the access token and its secret reach the caller's
     * onTwitterComplete.
     */
    public static final String ACCESSTOKEN_TOKEN = "accesstoken_token";
    public static final String ACCESSTOKEN_SECRET = "accesstoken_secret";

    /**
     * Maximum length of each chunk returned by getFollowerIDs.
     */
    private final int IDS_PER_REQUEST = 100;

    private String consumer_key;
    private String consumer_secret;

    /**
     * Set only when the request token arrives in authorize, and the inner listener forwards every
     * outcome to it, so it is null before the first authorize completes that step.
     */
    private DialogListener mAuthDialogListener;
    private Twitter mTwitter;
    /**
     * Bridge between TwitterDialog and the caller: it finishes the verifier-to-token exchange
     * before the caller hears of success.
     */
    private final DialogListener mInnerDialogListener;

    public ZenteFenTwitterHelper() {
    	mTwitter = new TwitterFactory().getInstance();
    	mInnerDialogListener = new DialogListener() {
            @Override
            public void onTwitterComplete(Bundle values) {
                // The verifier goes in as the task's first argument, which the AccessToken branch
                // passes to getOAuthAccessToken.
                new GetTokenAsyncTask(new GetTokenFinishedListener() {
                    @Override
                    public void getTokenFinished(Object token) {
                        if (token == null) {
                            mAuthDialogListener.onTwitterError();
                            return;
                        }
                        AccessToken accessToken = (AccessToken) token;
                        mTwitter.setOAuthAccessToken(accessToken);
                        values.putString(ACCESSTOKEN_TOKEN, accessToken.getToken());
                        values.putString(ACCESSTOKEN_SECRET, accessToken.getTokenSecret());
                        // Removing the verifier leaves the caller's Bundle with only the two token
                        // entries.
                        values.remove(OAUTH_VERIFIER);

                        mAuthDialogListener.onTwitterComplete(values);
                    }
                }).execute(values.getString(OAUTH_VERIFIER), TokenType.AccessToken);

            }
            @Override
            public void onTwitterError() {
                mAuthDialogListener.onTwitterError();
            }
            @Override
            public void onTwitterError2() {
                mAuthDialogListener.onTwitterError2();
            }
            @Override
            public void onTwitterCancel() {
                mAuthDialogListener.onTwitterCancel();
            }
        };
    }

    public void setOAuthConsumer(String key, String secret) {
        consumer_key = key;
        consumer_secret = secret;
        // Kept in fields as well as applied, because the request-token step builds a fresh client
        // from these fields and replaces mTwitter.
        mTwitter.setOAuthConsumer(key, secret);
    }

    public void setOAuthAccessToken(String token, String secret) {
        // Null or empty values leave the current token in place; if building the AccessToken
        // throws, null is installed, which clears the session.
        if (token != null && token.length() > 0 &&
            secret != null && secret.length() > 0) {
            AccessToken accessToken = null;
            try
            {
                    accessToken = new AccessToken(token, secret);
            }
            catch (Exception e)
            {
                    // invalid token or secret
            }
            mTwitter.setOAuthAccessToken(accessToken);
        }
    }

    /**
     * Makes the network exchange on the calling thread; a failed exchange installs null.
     */
    public void setOAuthAccessToken(String OAuthVerifier) {
        if (OAuthVerifier != null && OAuthVerifier.length() > 0) {
            AccessToken accessToken = null;
            try {
                accessToken = mTwitter.getOAuthAccessToken(OAuthVerifier);
            }
            catch (TwitterException e) {
                    // invalid token or secret
            }
            mTwitter.setOAuthAccessToken(accessToken);
        }
    }

    public boolean isSessionValid() {
        AccessToken accessToken = null;

        try {
            accessToken = mTwitter.getOAuthAccessToken();
        } catch (Exception e) {
        }

        // A session counts as valid only when a token is present and its user ID is not -1; any
        // exception during the lookup counts as no session.
        return (accessToken != null && accessToken.getUserId() != -1);
    }

    /**
     * Fetches the request token in the background, then on the UI thread stores the listener and
     * shows the dialog on the authorization URL. callbackUrl is both sent to the service and
     * used by the dialog to recognise the redirect.
     */
    public void authorize(final Activity activity, final String callbackUrl, final DialogListener listener) {
        try {
            new GetTokenAsyncTask(new GetTokenFinishedListener() {
                @Override
                public void getTokenFinished(Object token) {
                    if (token == null) {
                        listener.onTwitterError();
                        return;
                    }
                    RequestToken requestToken = (RequestToken) token;
                    String url = requestToken.getAuthorizationURL();
                    mAuthDialogListener = listener;

                    new TwitterDialog(activity, url, callbackUrl, mInnerDialogListener).show();
                }
            }).execute(callbackUrl, TokenType.RequestToken);
        } catch (Exception e) {
        	Log(Log.ERROR, TAG, e.getLocalizedMessage());
        }
    }

    public void logout(Context context) {
        // Clears only the access token; the consumer credentials stay on the client.
        mTwitter.setOAuthAccessToken(null);
    }

	public long[][] getFollowerIDs() throws TwitterException {
        // Requires an installed access token, since the user ID comes from it; only the first page
        // of followers (cursor -1) is fetched.
        long userId = mTwitter.getOAuthAccessToken().getUserId();
		IDs ids = mTwitter.getFollowersIDs(userId, -1L);
		long[] followerIDs = ids.getIDs();

		int reservedIdsCount = followerIDs.length;
		// Counts chunks of at most IDS_PER_REQUEST. For example, 250 IDs give 2 full chunks plus 1
		// for the remainder, so rows of 100, 100 and 50; exactly 200 give two rows of 100; no IDs
		// give an empty array.
		int cursorCount = (reservedIdsCount / IDS_PER_REQUEST);
		cursorCount += (reservedIdsCount % IDS_PER_REQUEST > 0) ? 1 : 0;
		long[][] splitFollowerIDs = new long[cursorCount][];

		for (int i = 0; i < cursorCount; i++) {
			// reservedIdsCount tracks the IDs not yet copied, so the last row takes only what
			// remains.
			if (reservedIdsCount - IDS_PER_REQUEST > 0)
			{
				splitFollowerIDs[i] = new long[IDS_PER_REQUEST];
			}
			else
			{
				splitFollowerIDs[i] = new long[reservedIdsCount];
			}
			// Row i copies from offset i * IDS_PER_REQUEST in the flat array.
			System.arraycopy(followerIDs, i * IDS_PER_REQUEST, splitFollowerIDs[i], 0, splitFollowerIDs[i].length);
			reservedIdsCount -= IDS_PER_REQUEST;
		}

		return splitFollowerIDs;
	}

	public ResponseList<User> lookupUsers(long[] userIds) throws TwitterException {
		return mTwitter.lookupUsers(userIds);
	}

	public void sendDirectMessage(String text, long userId) {
		// A TwitterException is caught here, and the same holds in tweet, so callers of either
		// method receive no result or error.
		try {
			mTwitter.sendDirectMessage(userId, text);
		} catch (TwitterException e) {
		}
    }

	public void tweet(String status) {
		try {
			mTwitter.updateStatus(status);
		} catch (TwitterException e) {
		}
	}

    /**
     * Full-screen translucent dialog that hosts the authorization page in a WebView, reports the
     * outcome to a DialogListener, and dismisses itself after each callback.
     */
    private static class TwitterDialog extends Dialog implements
            DialogInterface.OnCancelListener, View.OnClickListener {
        private static final int TWITTER_BLUE = 0xFF4099FF;

        private ViewGroup mContentLayout;
        private TextView mTitleTextView;
        private ImageView mCrossImageView;
        private WebView mWebView;

        private String mUrl;
        private String mCallbackUrl;
        private DialogListener mListener;

        private ProgressDialog mProgressDialog;

        public TwitterDialog(Context context, String url, String callbackUrl,
                DialogListener listener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            // Window features must be requested before setContentView, which is why this call
            // comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setOnCancelListener(this);

            setContentView(R.layout.zentefen_webdialog_layout);

            mContentLayout = (ViewGroup) findViewById(R.id.zentefen_webdialog_content_layout);
            mWebView = (WebView) mContentLayout
                    .findViewById(R.id.zentefen_webdialog_webview);

            mCrossImageView = (ImageView) mContentLayout
                    .findViewById(R.id.zentefen_webdialog_cross_imageview);
            mTitleTextView = (TextView) mContentLayout
                    .findViewById(R.id.zentefen_webdialog_title_textview);
            mTitleTextView.setBackgroundColor(TWITTER_BLUE);
            mTitleTextView.setTextColor(Color.WHITE);
            mCrossImageView.setOnClickListener(this);

            CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("UTF-8");
            mWebView.setWebViewClient(new TwitterWebViewClient());

            // The content stays hidden, with the progress dialog in its place, until the first
            // page finishes loading.
            mContentLayout.setVisibility(View.INVISIBLE);


            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setMessage("Loading...");

            mUrl = url;
            mCallbackUrl = callbackUrl;
            mListener = listener;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loading waits for onCreate, so the page starts only once the dialog is shown.
            mWebView.loadUrl(mUrl);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            mListener.onTwitterCancel();
            dismiss();
        }

    	@Override
    	public void onDetachedFromWindow() {
    		super.onDetachedFromWindow();
    		// authorize builds a new TwitterDialog each time, so this instance is not shown again
    		// after its WebView is destroyed.
    		mWebView.destroy();
    	};


        @Override
        public void onClick(View view) {
            onCancel(null);
        }

        private class TwitterWebViewClient extends WebViewClient {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown on every navigation, redirects included, and hidden again when a page
                // finishes.
                mProgressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mTitleTextView.setText(view.getTitle());
                mContentLayout.setVisibility(View.VISIBLE);
                mProgressDialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Handles three cases: a URL starting with the callback ends the flow here, API
                // pages load inside the WebView, and anything else goes to an external app while
                // the dialog stays open. Returning true stops the WebView from loading the URL
                // itself.
                if (url.startsWith(mCallbackUrl)) {
                    Uri uri = Uri.parse(url);

                    String denied = uri.getQueryParameter(DENIED);
                    // A denied parameter takes precedence even if a verifier is also present.
                    if (denied != null) {
                        mListener.onTwitterCancel();
                    } else {
                        String oauthVerifier = uri.getQueryParameter(OAUTH_VERIFIER);
                        if (oauthVerifier != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString(OAUTH_VERIFIER, oauthVerifier);
                            mListener.onTwitterComplete(bundle);
                        } else {
                            // A callback carrying neither parameter still dismisses the dialog, so
                            // the caller's listener gets no callback at all.
                            Log(Log.DEBUG, TAG, "callback with = " + url);
                        }
                    }
                    dismiss();

                    return true;
                } else if (url.startsWith(URL_PREFIX_API)) {
                    return false;
                } else {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Any load error ends the flow through onTwitterError2, not onTwitterError.
                mListener.onTwitterError2();
                mProgressDialog.dismiss();
                dismiss();
            }

        }
    }

    enum TokenType {
        RequestToken, AccessToken
    }

    /**
     * Inner class so the background work can read the consumer fields and replace mTwitter.
     * Arguments are a string, then a TokenType.
     */
    class GetTokenAsyncTask extends AsyncTask<Object, Void, Object> {
        private GetTokenFinishedListener listener;

        public GetTokenAsyncTask(GetTokenFinishedListener listener) {
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object... args) {
            String callbackUrlOrVerifier = (String) args[0];
            TokenType tokenType = (TokenType) args[1];

            if (tokenType == TokenType.RequestToken) {
                try {
                    ConfigurationBuilder params = new ConfigurationBuilder();
                    params.setOAuthConsumerKey(consumer_key);
                    params.setOAuthConsumerSecret(consumer_secret);
                    TwitterFactory factory = new TwitterFactory(params.build());
                    // The request token belongs to this new client, and the AccessToken branch
                    // later runs its exchange on the same mTwitter instance.
                    mTwitter = factory.getInstance();
                    return mTwitter.getOAuthRequestToken(callbackUrlOrVerifier);
                } catch (TwitterException e) {

                    e.printStackTrace();
                }
            } else if (tokenType == TokenType.AccessToken) {
                try {
                    return mTwitter.getOAuthAccessToken(callbackUrlOrVerifier);
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
            }

            // Returned on either exception or an unmatched type; onPostExecute still passes it to
            // the listener.
            return null;
        }

        @Override
        protected void onPostExecute(Object token) {
            // Runs on the UI thread, so listeners can show dialogs directly.
            listener.getTokenFinished(token);
        }
    }

    public interface GetTokenFinishedListener {
        void getTokenFinished(Object token);
    }

    /**
     * Outcome callbacks for the sign-in flow; the calls in this class come from UI-thread
     * callbacks.
     */
    public interface DialogListener {

        /**
         * values holds the access token and secret under ACCESSTOKEN_TOKEN and ACCESSTOKEN_SECRET.
         */
        void onTwitterComplete(Bundle values);

        void onTwitterError();

        /**
         * Reported when the WebView fails to load a page.
         */
        void onTwitterError2();

        void onTwitterCancel();
    }

    /**
     * The body is empty, so calls to it produce no output.
     */
    public static void Log(int level, String tag, String msg)
    {
    }
}
