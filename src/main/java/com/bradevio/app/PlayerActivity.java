/*
 * Plays an HLS stream, given by the "url" intent extra, in ExoPlayer, or hands the stream to an
 * installed external player when "external_only" is set or the user taps the button. startPlayback
 * sends the WebView's cookies for the stream's origin through a process-wide CookieHandler.
 * scheduleReconnect counts attempts against a limit and posts PlayerTask runs on one main-thread
 * handler. Once the limit is reached, it posts a final task once and sets gaveUp, which also stops
 * onResume from restarting playback. onDestroy removes pending tasks from the handler before
 * releasing the player.
 */
package com.bradevio.app;

import callbacks.PlaybackListener;
import callbacks.PlayerChoiceListener;
import callbacks.PlayerTask;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import base.BaseActivity;

public class PlayerActivity extends BaseActivity {

    /**
     * With 3 attempts and a 2000 ms delay, a stream is retried at most three times, about 2 s
     * apart, before the give-up path.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    private static final int RECONNECT_DELAY_MS      = 2000;

    public ExoPlayer player;
    public PlayerView playerView;
    public LinearLayout controlsLayout;

    // ── Reconnect state ──────────────────────────────────────────────────────
    public boolean gaveUp = false;
    public int reconnectAttempts = 0;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread. Reconnect and delayed tasks
     * share this handler, so one removeCallbacks call per task cancels it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public PlayerTask reconnectTask = null;
    public String streamUrl;
    public LinearLayout loadingLayout;
    public TextView statusText;

    // Delayed UI task
    public PlayerTask delayedTask = null;

    /**
     * Removes only a run that has not started yet; the null check makes a second call do nothing.
     */
    public final void cancelDelayedTask() {
        if (delayedTask != null) {
            handler.removeCallbacks(delayedTask);
            delayedTask = null;
        }
    }

    public final void startPlayback() {
        String origin = streamUrl.replaceAll("(https?://[^/]+).*", "$1");
        String cookieHeader = android.webkit.CookieManager.getInstance()
                .getCookie(origin);
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        if (cookieHeader != null && !cookieHeader.isEmpty()) {
            headers.put("Cookie", cookieHeader);
        }

        // The cookie snapshot is taken once per startPlayback and sent only to the origin itself,
        // checked on every request and redirect hop; http/https redirects are followed.
        java.net.CookieHandler.setDefault(new java.net.CookieHandler() {
            @Override
            public java.util.Map<String, java.util.List<String>> get(
                    java.net.URI uri, java.util.Map<String, java.util.List<String>> requestHeaders) {
                return uri.toString().startsWith(origin + "/") && headers.containsKey("Cookie")
                        ? java.util.Collections.singletonMap("Cookie",
                                java.util.Collections.singletonList(headers.get("Cookie")))
                        : java.util.Collections.emptyMap();
            }

            // Left empty, so Set-Cookie headers from stream responses are dropped and never reach
            // the WebView store.
            @Override
            public void put(java.net.URI uri, java.util.Map<String, java.util.List<String>> responseHeaders) {
            }
        });
        // Waits 15 s to connect and 20 s per read; cross-protocol redirects let an https URL
        // redirect to http and back.
        DefaultHttpDataSource.Factory httpFactory =
                new DefaultHttpDataSource.Factory()
                        .setConnectTimeoutMs(15_000)
                        .setReadTimeoutMs(20_000)
                        .setAllowCrossProtocolRedirects(true);

        // Wraps the HTTP factory so non-network schemes in the URI are handled too.
        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(this, httpFactory);

        // Buffering configuration
        androidx.media3.exoplayer.DefaultLoadControl loadControl =
                new androidx.media3.exoplayer.DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                15_000,
                                120_000,
                                1500,
                                5000
                        )
                        .setTargetBufferBytes(androidx.media3.exoplayer.DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build();

        // The load control keeps 15–120 s of media buffered, starts after 1.5 s, and resumes after
        // a stall once 5 s is buffered. The time limits take priority over the byte target.
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataFactory))
                .build();

        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);

        player.addListener(new PlaybackListener(this));

        // Forcing the HLS MIME type makes the source factory treat the URL as HLS even when it
        // lacks a ".m3u8" extension.
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(Uri.parse(streamUrl))
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();

        player.setMediaItem(mediaItem);
        player.prepare();
        // Playback starts by itself once the 1.5 s start buffer is filled.
        player.setPlayWhenReady(true);
    }

    public final void scheduleReconnect() {
        // With a limit of 3, the first three calls raise the count to 1, 2 and 3 and each
        // schedules a retry. The fourth sees 3 >= 3, sets gaveUp and posts the final task. Later
        // calls return at once.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            // Give up, only once
            if (!gaveUp) {
                gaveUp = true;
                runOnUiThread(new PlayerTask(this, 3));
            }
            return;
        }

        reconnectAttempts++;

        // Shows e.g. "Reconnecting… (2/3)". It is posted with runOnUiThread because the caller may
        // not be on the UI thread.
        final String msg = "Reconnecting… (" + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS + ")";
        runOnUiThread(() -> {
            if (statusText != null) statusText.setText(msg);
        });

        // The latest task is kept in the field so onDestroy can remove it if it is still pending.
        reconnectTask = new PlayerTask(this, 1);
        handler.postDelayed(reconnectTask, RECONNECT_DELAY_MS);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // player is null in external-only mode; gaveUp keeps a stream whose retries ran out from
        // restarting on resume.
        if (player != null && !gaveUp) {
            player.play();
        }
    }

    // ── External player ───────────────────────────────────────────────────────
    public static final String[][] PLAYER_APPS = {
        {"VLC",             "org.videolan.vlc"},
        {"MX Player",       "com.mxtech.videoplayer.ad"},
        {"MX Player Pro",   "com.mxtech.videoplayer.pro"},
        {"Kodi",            "org.xbmc.kodi"},
        {"TiviMate",        "ar.tvplayer.tv"},
        {"IPTV Smarters",   "com.nst.iptvsmarterstvbox"},
        {"OTT Navigator",   "studio.scillarium.ottnavigator"},
        {"Perfect Player",  "com.niklabs.pp"},
        {"GSE Smart IPTV",  "com.gsetech.smartiptv"},
        {"Just Player",     "com.brouken.player"},
        {"KMPlayer",        "com.kmplayer"},
        {"Nova Video",      "org.courville.nova"},
    };

    /**
     * Probes each known package and keeps those installed, in the table's order. names and
     * packages grow together, so a dialog index picks the matching package.
     */
    public final void openWithExternalPlayer() {
        PackageManager pm = getPackageManager();
        java.util.ArrayList<String> names    = new java.util.ArrayList<>();
        java.util.ArrayList<String> packages = new java.util.ArrayList<>();

        for (String[] app : PLAYER_APPS) {
            try {
                pm.getPackageInfo(app[1], 0);
                names.add(app[0]);
                packages.add(app[1]);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }

        if (names.isEmpty()) {
            Intent fallback = new Intent(Intent.ACTION_VIEW);
            fallback.setDataAndType(Uri.parse(streamUrl), "video/*");
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(Intent.createChooser(fallback, "Open stream with…"));
                finish();
            } catch (Exception e) {
                Toast.makeText(this, "No media player found. Install VLC from the app store.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Cancel only dismisses the dialog, leaving this activity open with nothing playing when
        // it was opened external-only.
        new AlertDialog.Builder(this)
            .setTitle("Open stream with…")
            .setItems(names.toArray(new String[0]), new PlayerChoiceListener(this, 0, packages))
            .setNegativeButton("Cancel", null)
            .show();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flag keeps the screen on in external-only mode too, where playerView's own
        // keep-on never gets set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        setContentView(R.layout.activity_player);

        // A missing "external_only" extra defaults to false, which means in-app playback.
        streamUrl = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        boolean externalOnly = getIntent().getBooleanExtra("external_only", false);

        playerView    = findViewById(R.id.player_view);
        controlsLayout = findViewById(R.id.controls_layout);
        loadingLayout  = findViewById(R.id.loading_layout);
        statusText     = findViewById(R.id.status_text);

        // Fullscreen toggles
        findViewById(R.id.fullscreen_btn).setOnClickListener(v -> {
            // Toggles the player's on-screen controller rather than the window mode.
            if (playerView.isControllerFullyVisible()) playerView.hideController();
            else playerView.showController();
        });
        findViewById(R.id.external_player_btn).setOnClickListener(v -> openWithExternalPlayer());

        if (externalOnly) {
            openWithExternalPlayer();
        } else {
            startPlayback();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Let the player view handle key events first
        if (playerView != null && playerView.dispatchKeyEvent(event)) return true;
        // Back reaches here only if the player view did not consume the key, and then it closes
        // the player outright.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (player != null) player.pause();
    }

    @Override
    public final void onDestroy() {
        // Pending tasks are removed before the player is released, and the field is nulled so
        // later null checks skip the dead instance.
        super.onDestroy();
        // Cancel pending reconnect
        if (reconnectTask != null) {
            handler.removeCallbacks(reconnectTask);
            reconnectTask = null;
        }
        // Cancel any delayed UI task
        cancelDelayedTask();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
