/* Working replacement for the maker's fork of the loopj async HTTP library, response side (written
 * from its callers): callbacks for one request, delivered on the main looper. Callers create it
 * with no overrides, so both callbacks do nothing by default. */
package com.loopj_gs.android.http;

import java.util.List;
import java.util.Map;

public class AsyncHttpResponseHandler {

    /** A 2xx answer. headers maps each header name to its values (the status line is left out). */
    public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
    }

    /**
     * Any other answer, or no answer: statusCode is 0 and headers and responseBody are null when
     * the request failed before a status arrived (error says why).
     */
    public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody, Throwable error) {
    }
}
