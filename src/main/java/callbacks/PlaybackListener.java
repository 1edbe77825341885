/*
 * Relays player events to PlayerActivity. Buffering shows its loading layout, ready hides it, and
 * every playback error goes to the activity's reconnect scheduling.
 */
package callbacks;

import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.bradevio.app.PlayerActivity;

/** Shows loading_layout while the stream buffers and reconnects on a playback error. */
public class PlaybackListener implements Player.Listener {

    private final PlayerActivity activity;

    public PlaybackListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Idle and ended states change nothing, so the layout keeps whatever the last buffering or
        // ready transition set.
        if (state == Player.STATE_BUFFERING) {
            activity.loadingLayout.setVisibility(View.VISIBLE);
        } else if (state == Player.STATE_READY) {
            activity.loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Retrying is left to the activity, and this listener keeps no count of errors.
        activity.scheduleReconnect();
    }
}
