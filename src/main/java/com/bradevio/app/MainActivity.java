/*
 * Hosts a full-screen WebView that loads one fixed HTTPS site with JavaScript, DOM storage and
 * cookies enabled, including third-party cookies, and exposes a JavaScript bridge named
 * "AndroidBridge" to the page. The Back key goes to the page first: a script closes an open
 * element with id 'modal', and its boolean result is passed to BackKeyCallback. The WebView is
 * paused and resumed with the activity, and cookies are flushed to storage on every pause.
 */
package com.bradevio.app;

import callbacks.AppWebViewClient;
import callbacks.BackKeyCallback;
import callbacks.JsBridge;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import base.BaseActivity;

public class MainActivity extends BaseActivity {

    public static final int DEFAULT_FLAG = 0;
    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly,
        // and then they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);

        // Enable cookie persistence
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it needs the view that findViewById
        // has just returned.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Tell the server this is the Android app
        String ua = settings.getUserAgentString();
        // The suffix is appended to the default agent string, so the server still sees the normal
        // browser tokens.
        settings.setUserAgentString(ua + " DreamcastApp/1.0 DreamcastBrand/Sample%20Brand");

        // Expose a JS bridge to the page
        webView.addJavascriptInterface(new JsBridge(this), "AndroidBridge");

        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("https://app.streamportal.example");
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Let the page close its modal if one is open
            webView.evaluateJavascript(
                "(function(){" +
                "  var m = document.getElementById('modal');" +
                "  if (m && m.style.display !== 'none') { closeModal(); return true; }" +
                "  return false;" +
                "})()",
                new BackKeyCallback(this)
            );
            // Back is always consumed here, because the script runs asynchronously. What happens
            // next is left to BackKeyCallback, which receives "true" or "false".
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        webView.onPause();
        // Writes in-memory cookies to persistent storage, so the session survives if the process
        // is killed while paused.
        android.webkit.CookieManager.getInstance().flush();
    }
}
