/*
 * Dialog button listener whose mode picks the action. Mode 0 stores the latest version code under
 * update_dismissed_for. Mode 1 marks a contacts request pending and asks for READ_CONTACTS with
 * request code 24. Any other mode tells the page contacts were denied.
 */
package app.bridge;

import android.content.DialogInterface;

import com.evviria.app.MainActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public DialogButtonListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                this.activity.prefs.edit().putInt("update_dismissed_for", this.activity.config.latestVersionCode).apply();
                return;
            case 1:
                this.activity.contactsPermissionPending = true;
                // The flag is set before asking, so MainActivityTask does not show the explanation
                // again while the system prompt is open.
                this.activity.requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, 24);
                return;
            default:
                this.activity.dispatchJsEvent("evviria-contacts", "{\"denied\":true}");
                return;
        }
    }
}
