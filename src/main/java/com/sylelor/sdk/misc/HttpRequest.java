/*
 * Sends one HTTPS request and reports whether the server answered with a 2xx status. execute opens
 * the connection, through the proxy when one is given, with 30-second connect and read timeouts.
 * It then writes the optional body, reads the status code and disconnects in finally. Any
 * exception, including a failed cast for a non-HTTPS url, is logged and becomes false.
 */
package com.sylelor.sdk.misc;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class HttpRequest {

    private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;

    /**
     * Returns false both for a non-2xx status and for a thrown error, and the caller cannot tell
     * the two apart.
     */
    public boolean execute(URL url, String method, byte[] body, Proxy proxy) {
        HttpsURLConnection conn = null;
        try {
            conn = openConnection(url, proxy);
            sendRequest(conn, url, method, body, proxy);
            return readResponse(conn);
        } catch (Exception e) {
            Utils.Log(Log.DEBUG, "HttpRequest : exception " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return false;
    }

    private HttpsURLConnection openConnection(URL url, Proxy proxy) throws IOException {
        HttpsURLConnection httpConn;
        if (proxy != null) {
            httpConn = (HttpsURLConnection) url.openConnection(proxy);
        } else {
            httpConn = (HttpsURLConnection) url.openConnection();
        }
        httpConn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        httpConn.setReadTimeout(DEFAULT_READ_TIMEOUT);

        return httpConn;
    }

    /**
     * Only method and body are used here; the url and proxy parameters play no part.
     */
    private void sendRequest(HttpsURLConnection conn, URL url, String method, byte[] body, Proxy proxy)
            throws IOException
    {
        conn.setRequestMethod(method);
        if (body != null) {
            // setDoOutput has to come before getOutputStream, or the connection will not hand out
            // an output stream. With a null body nothing is written and output stays off.
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
        }
    }

    private boolean readResponse(HttpsURLConnection conn) throws IOException
    {
        // getResponseCode completes the exchange if it has not happened yet; the response body is
        // never read.
        int responseCode = conn.getResponseCode();

        return isSuccessCode(responseCode);
    }

    private boolean isSuccessCode(int statusCode) {
        // Integer division groups status codes by hundreds: 204/100 = 2 gives true, and 301/100 =
        // 3 gives false.
        return statusCode/100 == 2;
    }

}
