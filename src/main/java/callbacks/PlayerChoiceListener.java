/*
 * Starts the outside player that the user picked in a dialog, on the activity's stream URL, then
 * closes the activity. The packages list must be in the same order as the dialog items so that the
 * clicked index selects the right package.
 */
package callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bradevio.app.PlayerActivity;

import java.util.ArrayList;

/** The outside-player dialog's listener: kind 0 starts the picked package on the stream. */
public class PlayerChoiceListener implements DialogInterface.OnClickListener {

    private final PlayerActivity activity;
    private final int kind;
    private final ArrayList<String> packages;

    public PlayerChoiceListener(PlayerActivity activity, int kind, ArrayList<String> packages) {
        this.activity = activity;
        this.kind = kind;
        this.packages = packages;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any kind other than 0 makes the click do nothing.
        if (kind != 0) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Setting the type and then a single package targets that app directly, with no chooser.
        intent.setDataAndType(Uri.parse(activity.streamUrl), "video/*");
        // which is the dialog index: clicking item 1 of two picks packages.get(1), the second
        // package listed.
        intent.setPackage(packages.get(which));
        activity.startActivity(intent);
        // Finishing after the hand-off leaves no in-app player behind the outside one.
        activity.finish();
    }
}
