/*
 * Sends a JSON body through Volley and hands back the raw NetworkResponse instead of a parsed
 * object, capturing session cookies on the way. On the network thread, parseNetworkResponse
 * collects the name=value part of every Set-Cookie header. If any of them contains
 * MatrixAuthToken, all collected cookies are joined with ';' and stored on the SessionManager and
 * DataManager singletons. deliverResponse then passes the unchanged response to the listener.
 */
package com.peldato.app.network;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.peldato.app.login.SessionManager;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CookieJsonRequest extends JsonRequest<NetworkResponse> {

    private final Response.Listener<NetworkResponse> listener;

    public CookieJsonRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        // A null JSONObject becomes a null body, so the request is sent with no content.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        this.listener = listener;

        Timber.w("request uri -> %s", url);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        List<String> cookies = new ArrayList<>();
        String headers = "INCOMING HEADERS:\n";
        List<Header> allHeaders = response.allHeaders;
        for (int ndx=0;ndx<allHeaders.size();ndx++) {
            Header header = allHeaders.get(ndx);
            String key = header.getName();
            String val = allHeaders.get(ndx).getValue();
            // collect the name=value part of each Set-Cookie header
            if (key.equalsIgnoreCase("Set-Cookie")) {
                cookies.add(val.split(";")[0].trim());
            }
            headers += key + " : " + val + "\n";
        }

        String cookieData = "";
        for (String cookie : cookies) {
            if (cookie.contains("MatrixAuthToken")) {
                // The join covers every collected cookie, not only the token one; e.g.
                // [JSESSIONID=a, MatrixAuthToken=b] gives "JSESSIONID=a;MatrixAuthToken=b".
                cookieData = String.join(";", cookies);
                break;
            }
        }

        // be sure this is a cookie we want before adding it as the response cookie value
        if (!cookieData.isEmpty()) {
            Timber.d("Adding cookieData to singletons");
            SessionManager.getInstance().setCookie(cookieData);
            DataManager.getInstance().setCookie(cookieData);
        }

        // Success is returned whether or not a token cookie was found, and the cache entry is
        // derived from the response headers.
        return Response.success(
                response,
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
