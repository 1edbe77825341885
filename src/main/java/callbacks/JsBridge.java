package callbacks;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.bradevio.app.MainActivity;
import com.bradevio.app.PlayerActivity;

/** The page's window.AndroidBridge: hands a stream to PlayerActivity. */
public class JsBridge {

    private final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /** Plays the stream in the app. */
    @JavascriptInterface
    public void playStream(String url, String title) {
        activity.startActivity(playerIntent(url, title));
    }

    /** Hands the stream to an outside player. */
    @JavascriptInterface
    public void openWithExternalPlayer(String url, String title) {
        activity.startActivity(playerIntent(url, title).putExtra("external_only", true));
    }

    private Intent playerIntent(String url, String title) {
        return new Intent(activity, PlayerActivity.class).putExtra("url", url).putExtra("title", title);
    }
}
