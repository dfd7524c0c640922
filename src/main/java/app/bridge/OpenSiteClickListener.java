/*
 * Dialog button listener that opens a fixed web page through openExternalLink. When finishAfter is
 * true it then finishes the activity, so one class serves both a stay-open button and a closing
 * button.
 */
package app.bridge;

import android.content.DialogInterface;
import android.net.Uri;

import com.evviria.app.MainActivity;

public final class OpenSiteClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean finishAfter;

    public OpenSiteClickListener(MainActivity mainActivity, boolean finishAfter) {
        this.activity = mainActivity;
        this.finishAfter = finishAfter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.openExternalLink(Uri.parse("https://portal.example/aplikasi"));
        if (finishAfter) {
            activity.finish();
        }
    }
}
