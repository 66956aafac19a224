package com.peldato.app.availability.floorplan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Prepares the floor map's WebView for the page in assets/index.html: scripts on and loads kept
 * inside the view.
 */
public final class FloorplanWebView {

    private FloorplanWebView() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void init(WebView webView, Activity activity) {
        webView.getSettings().setJavaScriptEnabled(true);
        // The page scales the plan itself.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        // A plain WebViewClient keeps page and link loads inside this WebView instead of handing
        // them to a browser app.
        webView.setWebViewClient(new WebViewClient());
    }
}
