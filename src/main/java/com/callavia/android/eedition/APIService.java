/*
 * Issues authenticated GET requests to a news e-edition web service: one lists the pages of an
 * edition, the other fetches a single page. Each public method builds the URL with the API key and
 * share key as the userinfo before the host. It then sends the request through a fresh client and
 * wraps the caller's handler. The wrapper forwards success unchanged and, on failure, reports the
 * throwable to Crashlytics before forwarding it.
 */
package com.callavia.android.eedition;

import com.callavia.android.base.ConstantsKt;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class APIService {

    /**
     * A new client is built for each request, so no headers or connection state carry over between
     * calls; every request sends API version 3.0.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.addHeader(ConstantsKt.X_CALLAVIA_NOW_API_VERSION, "3.0");
        asyncHttpClient.setUserAgent(String.format("BLOXNX/%s (%s); Android)",
                "214.1", "com.example.newsapp"));
        return asyncHttpClient;
    }

    // Strips the scheme ("https://" or "http://") from the base URL
    private static String getBaseUrlWithoutPrefix() {
        return "https://news.example/".substring("https://news.example/".startsWith("https") ? 8 : 7);
    }

    /**
     * edition_id is appended to the query string as given, with no encoding, so it must already be
     * URL-safe.
     */
    public static void getPageList(String edition_id, JsonHttpResponseHandler jsonHttpResponseHandler) {
        String finalUrl =
                "https://"
                        + "YOUR_API_KEY"
                        + ":"
                        + "YOUR_SHARE_KEY"
                        + "@"
                        + getBaseUrlWithoutPrefix()
                        + "tncms/webservice/v1/eedition/list_pages/"
                        + "?edition_id="
                        + edition_id;
        getClient().get(finalUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                jsonHttpResponseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Recording comes before forwarding, so the exception is logged even if the
                // caller's handler throws.
                FirebaseCrashlytics.getInstance().recordException(throwable);
                jsonHttpResponseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Same pattern as getPageList, against the get_page endpoint with a page_id parameter, which
     * is likewise appended unencoded.
     */
    public static void getPageData(String page_id, JsonHttpResponseHandler jsonHttpResponseHandler) {
        String finalUrl =
                "https://"
                        + "YOUR_API_KEY"
                        + ":"
                        + "YOUR_SHARE_KEY"
                        + "@"
                        + getBaseUrlWithoutPrefix()
                        + "tncms/webservice/v1/eedition/get_page/"
                        + "?page_id="
                        + page_id;
        getClient().get(finalUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                jsonHttpResponseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                jsonHttpResponseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
}
