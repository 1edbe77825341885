/*
 * Robolectric tests for PlayerActivity against a local HTTP server that serves a one-segment HLS
 * playlist. The handler logs each request's Cookie header, so tests can tell which requests
 * carried the WebView's cookies. A volatile flag switches the playlist to 404 to drive the
 * reconnect path. ExoPlayer loads on real threads, so runUntil alternates idling the main looper
 * with short sleeps until a condition holds. The other tests cover the controls, the back key, the
 * lifecycle, and the outside-player dialog, chooser and toast, read from shadows.
 */
package com.bradevio.app;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;

import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private HttpServer server;
    private String url;
    /** The Cookie header of each request, "null" when none was sent. */
    private final List<String> cookies = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server thread reads it while the test thread sets it.
     */
    private volatile boolean playlistMissing;

    @Before
    public void serveStream() throws Exception {
        // Port 0 lets the system choose a free port, and the URL below reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = SEGMENT;
            // String.valueOf turns a missing header into the text "null", so absent cookies can be
            // compared inside lists.
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            if (exchange.getRequestURI().getPath().endsWith(".m3u8")) {
                // An empty body is the signal for the 404 response below.
                body = playlistMissing ? new byte[0]
                        : "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nold.aac\n#EXT-X-ENDLIST\n".getBytes();
            } else if (exchange.getRequestURI().getPath().endsWith("old.aac")) {
                // Moved to another host, which must not get the origin's cookie.
                exchange.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/seg.aac");
                // A length of -1 tells HttpServer there is no response body.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            // An empty body gives 404 with no body, and anything else gives 200 with the exact
            // length.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/index.m3u8";
    }

    @After
    public void stopServer() {
        // stop(0) shuts down at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** 2 s of ADTS AAC frames (44.1 kHz stereo): a 7-byte header and 9 zero bytes each. */
    private static final byte[] SEGMENT = new byte[86 * 16];
    static {
        // The loop steps 16 bytes at a time: 1376 / 16 gives 86 frames, and each frame's first 7
        // bytes get the header while the rest stay zero.
        for (int i = 0; i < SEGMENT.length; i += 16) {
            System.arraycopy(new byte[] {-1, -15, 0x50, -128, 0x02, 0x1F, -4}, 0, SEGMENT, i, 7);
        }
    }

    /**
     * The flag is added only when asked for, matching how the bridge sets it.
     */
    private ActivityController<PlayerActivity> start(boolean externalOnly) {
        Intent intent = new Intent().putExtra("url", url).putExtra("title", "News");
        if (externalOnly) intent.putExtra("external_only", true);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** ExoPlayer loads on real threads and calls back on the main looper, so both are run. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // After 30 s of real time the assert fails with "timed out".
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass advances the main looper by 50 ms of virtual time so that posted delays
            // such as reconnect timers fire, and the 5 ms real sleep gives loader threads time to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    @Test
    public void playsWithTheWebViewCookies() throws Exception {
        CookieManager.getInstance().setCookie("http://127.0.0.1:" + server.getAddress().getPort(), "session=abc");
        PlayerActivity activity = start(false).get();
        runUntil(() -> activity.player.getPlaybackState() == Player.STATE_READY);
        assertEquals(List.of("session=abc", "session=abc", "null"), cookies);
        assertEquals(View.GONE, activity.loadingLayout.getVisibility());
    }

    @Test
    public void reconnectsThreeTimesThenGivesUp() throws Exception {
        playlistMissing = true;
        ActivityController<PlayerActivity> controller = start(false);
        PlayerActivity activity = controller.get();
        // The status text counts attempts out of three.
        runUntil(() -> activity.statusText.getText().toString().equals("Reconnecting… (1/3)"));
        // No cookie was set in this test, so the first request sends none.
        assertEquals("null", cookies.get(0));
        int firstPlayerRequests = cookies.size();
        runUntil(() -> activity.statusText.getText().toString().equals("Reconnecting… (2/3)"));
        // More requests after the first retry show that a reconnect fetches again rather than only
        // updating the text.
        assertTrue(cookies.size() > firstPlayerRequests);
        runUntil(() -> activity.gaveUp);
        // It gives up after exactly three attempts.
        assertEquals(3, activity.reconnectAttempts);
        assertEquals("The stream could not be played.", activity.statusText.getText().toString());

        // After giving up, resume must not restart playback, so playWhenReady stays false across
        // pause and resume.
        controller.pause();
        assertFalse(activity.player.getPlayWhenReady());
        controller.resume();
        assertFalse(activity.player.getPlayWhenReady());
    }

    @Test
    public void pausesResumesAndCancelsTheReconnectOnDestroy() throws Exception {
        playlistMissing = true;
        ActivityController<PlayerActivity> controller = start(false);
        PlayerActivity activity = controller.get();
        // Waits until a reconnect is pending, so pause and resume happen between attempts.
        runUntil(() -> activity.reconnectTask != null);
        controller.pause();
        assertFalse(activity.player.getPlayWhenReady());
        controller.resume();
        // Unlike after giving up, resume restores playWhenReady while a reconnect is pending.
        assertTrue(activity.player.getPlayWhenReady());

        controller.pause().stop().destroy();
        assertNull(activity.player);
        int requests = cookies.size();
        // Five seconds of looper time plus a real sleep would fire any pending reconnect, so an
        // unchanged request count shows that destroy cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(200);
        assertEquals(requests, cookies.size());
        assertNull(activity.reconnectTask);
    }

    @Test
    public void controlsToggleAndBackCloses() {
        PlayerActivity activity = start(false).get();
        // The initial state is recorded rather than assumed, so the test passes whichever state
        // the controller starts in.
        boolean shown = activity.playerView.isControllerFullyVisible();
        activity.findViewById(R.id.fullscreen_btn).performClick();
        // idle() runs the posted work so the visibility change takes effect before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(shown, activity.playerView.isControllerFullyVisible());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void externalOnlyListsInstalledPlayersAndStartsThePickedOne() {
        // Two packages are installed in the shadow package manager, and the dialog lists them by
        // display name in this order.
        for (String name : new String[] {"org.videolan.vlc", "org.xbmc.kodi"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(getApplication().getPackageManager()).installPackage(info);
        }
        PlayerActivity activity = start(true).get();
        // External-only mode never builds the in-app player.
        assertNull(activity.player);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"VLC", "Kodi"}, shadowOf(dialog).getItems());

        // Item 1 maps to the second installed package.
        shadowOf(dialog).clickOnItem(1);
        Intent picked = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.xbmc.kodi", picked.getPackage());
        assertEquals(url, picked.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonOpensTheChooserWhenNoPlayerIsInstalled() {
        PlayerActivity activity = start(false).get();
        activity.findViewById(R.id.external_player_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toastWhenNothingCanOpenTheStream() {
        // checkActivities(true) makes starting an unresolvable intent throw, so with nothing to
        // open the stream the activity shows a toast and stays open instead of finishing.
        shadowOf(getApplication()).checkActivities(true);
        PlayerActivity activity = start(true).get();
        assertEquals("No media player found. Install VLC from the app store.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
