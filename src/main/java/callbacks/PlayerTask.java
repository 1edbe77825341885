package callbacks;

import android.view.View;

import com.bradevio.app.PlayerActivity;

/** A task of PlayerActivity's reconnect loop: kind 1 reconnects, kind 3 gives up. */
public class PlayerTask implements Runnable {

    private final PlayerActivity activity;
    private final int kind;

    public PlayerTask(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            // startPlayback builds a fresh player, so the failed one is released first.
            if (activity.player != null) activity.player.release();
            activity.startPlayback();
        } else if (kind == 3) {
            // Stopped, not released: onDestroy releases it.
            if (activity.player != null) activity.player.stop();
            activity.statusText.setText("The stream could not be played.");
            activity.loadingLayout.setVisibility(View.VISIBLE);
        }
    }
}
