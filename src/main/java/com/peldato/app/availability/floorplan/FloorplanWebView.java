package com.peldato.app.availability.floorplan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import timber.log.Timber;

/**
 * Prepares the floor map's WebView for the page in assets/index.html: scripts and DOM storage on,
 * loads kept inside the view, and the page's console messages sent to the log.
 */
public final class FloorplanWebView {

    private FloorplanWebView() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void init(WebView webView, Activity activity) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The page scales the plan itself.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Timber.d("floorplan page: %s (%s:%d)", message.message(), message.sourceId(), message.lineNumber());
                return true;
            }
        });
    }
}
