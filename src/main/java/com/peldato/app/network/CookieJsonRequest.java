package com.peldato.app.network;

import com.android.volley.g_2;
import com.android.volley.j;
import com.android.volley.n.e_2;
import com.android.volley.n.h_2;
import com.peldato.app.login.SessionManager;

import h.a.a_2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Volley request that captures the session cookie from Set-Cookie headers before handing the
 * response on.
 */
public class CookieJsonRequest extends h_2<g_2> {

    private final j.b_2<g_2> listener;

    public CookieJsonRequest(int method, String url, JSONObject jsonRequest,
                             j.b_2<g_2> listener, j.a_2 errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        this.listener = listener;

        a_2.g("request uri -> %s", url);
    }

    @Override
    protected void i(g_2 response) {
        listener.a(response);
    }

    @Override
    protected j<g_2> I(g_2 response) {
        List<String> cookies = new ArrayList<>();
        String headers = "INCOMING HEADERS:\n";
        // Builds a header dump string that is never logged or returned.
        for (int ndx=0;ndx<response.e.length;ndx++) {
            Header header = response.e[ndx];
            String key = header.getName();
            String val = response.e[ndx].getValue();
            // collect the name=value part of each Set-Cookie header
            if (key.equals("Set-Cookie")) {
                cookies.add(val.split(";")[0].trim());
            }
            headers += key + " : " + val + "\n";
        }

        String cookieData = "";
        for (String cookie : cookies) {
            // The whole cookie list is stored, joined by ';', only when at least one cookie
            // carries MatrixAuthToken; otherwise the stored cookie is left untouched.
            if (cookie.contains("MatrixAuthToken")) {
                cookieData = String.join(";", cookies);
                break;
            }
        }

        // be sure this is a cookie we want before adding it as the response cookie value
        if (!cookieData.isEmpty()) {
            a_2.a("Adding cookieData to singletons");
            // Both singletons get the same value so later requests agree on the session.
            SessionManager.getInstance().setCookie(cookieData);
            DataManager.getInstance().setCookie(cookieData);
        }

        return j.c(
                response,
                e_2.a(response));
    }
}
