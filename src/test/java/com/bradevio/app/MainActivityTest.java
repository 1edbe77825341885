/*
 * Robolectric tests for MainActivity's WebView. They check the loaded page and settings, the
 * bridge's intents to PlayerActivity, the back key's three outcomes, link routing by scheme, and
 * pause forwarding. Each test reads the WebView through its Robolectric shadow, which records
 * loaded URLs, evaluated scripts, the latest script callback, goBack calls and lifecycle calls.
 * JUnit makes one instance per test method, so every test gets a freshly set-up activity.
 */
package com.bradevio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import callbacks.JsBridge;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() drives the activity through create, start and resume, so the WebView is configured
     * and resumed before any test body runs.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ShadowWebView web = shadowOf(activity.webView);

    @Test
    public void startLoadsThePortal() {
        assertEquals("https://app.streamportal.example", web.getLastLoadedUrl());
        WebSettings s = activity.webView.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled());
        // File access and the gesture requirement must both be off, because either one being true
        // fails this assert.
        assertFalse(s.getAllowFileAccess() || s.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        // The app and brand tokens must come after the default user agent string, with the brand
        // URL-encoded so that a space becomes %20.
        assertTrue(s.getUserAgentString().endsWith(" DreamcastApp/1.0 DreamcastBrand/Sample%20Brand"));
        // Robolectric's CookieManager records no third-party setting.
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void bridgeStartsThePlayer() {
        // The bridge is looked up under the name the page calls, so registering it under another
        // name would break the page's calls.
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("AndroidBridge");
        bridge.playStream("https://cdn.example/a.m3u8", "News");
        assertPlayer("https://cdn.example/a.m3u8", "News", false);
        bridge.openWithExternalPlayer("https://cdn.example/b.m3u8", "Sport");
        assertPlayer("https://cdn.example/b.m3u8", "Sport", true);
    }

    private void assertPlayer(String url, String title, boolean externalOnly) {
        // getNextStartedActivity takes intents in start order, so the two assertPlayer calls read
        // the playStream intent first and then the openWithExternalPlayer one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
        // The missing extra defaults to false, so the in-app case passes only when the flag is
        // absent or false.
        assertEquals(externalOnly, intent.getBooleanExtra("external_only", false));
    }

    @Test
    public void backClosesModalThenGoesBackThenFinishes() {
        // onKeyDown returns true once the script is sent, and navigation happens later in the
        // callback, which the test calls by hand.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(web.getLastEvaluatedJavascript().contains("closeModal()"));

        web.setCanGoBack(true);
        // "true" means the page closed a modal, so neither goBack nor finish happens even though
        // there is history.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        // With no history, "false" finishes the activity, and the goBack count stays at the 1 from
        // the step before.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOfOtherSchemesGoToTheirApp() {
        // http(s) returns false so that the WebView loads the page itself and nothing is started.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("https://app.streamportal.example/live")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("tel:123")));
        Intent handedOn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("tel:123", handedOn.getDataString());

        // A link that no app handles leaves the page as it is.
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes an unresolvable start throw ActivityNotFoundException, which
        // reaches the catch branch; the client still returns true, so the WebView does not load
        // the unknown scheme.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("nosuch:x")));
    }

    @Test
    public void webViewPausesAndResumesWithTheActivity() {
        // setup already resumed the activity and with it the WebView, and the WebView is paused
        // only by controller.pause.
        assertTrue(web.wasOnResumeCalled());
        assertFalse(web.wasOnPauseCalled());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
    }

    /**
     * A minimal request whose other getters return fixed values, since the client under test reads
     * only getUrl.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
