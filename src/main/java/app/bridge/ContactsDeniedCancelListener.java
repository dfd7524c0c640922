/*
 * When the contacts explanation dialog is cancelled by back press or an outside tap, this reports
 * the same denied result to the page as the negative button.
 */
package app.bridge;

import android.content.DialogInterface;

import com.evviria.app.MainActivity;

public final class ContactsDeniedCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public ContactsDeniedCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.dispatchJsEvent("evviria-contacts", "{\"denied\":true}");
    }
}
