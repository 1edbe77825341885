package callbacks;

import android.webkit.ValueCallback;

import com.bradevio.app.MainActivity;

/** Gets the page's answer to the back-key script: "true" when it closed its modal. */
public class BackKeyCallback implements ValueCallback<String> {

    private final MainActivity activity;

    public BackKeyCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String closedModal) {
        if ("true".equals(closedModal)) return;
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}
