/*
 * Runnable that performs one MainActivity action chosen by mode, so a single class can be posted
 * for each. Mode 0 sends the hang-up JS event. Mode 1 clears loggedIn and hides the auth overlay,
 * only when it was set. Mode 2 refreshes the UI. Modes 3 and 4 finish hiding the auth view and the
 * loading overlay. Mode 5 starts the contacts flow, and any other value opens an external link.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.view.View;

import app.actions.UiRequest;

import com.evviria.app.MainActivity;

public final class MainActivityTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public MainActivityTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.activity.dispatchJsEvent("evviria-call-hangup", "null");
                return;
            case 1:
                if (this.activity.loggedIn) {
                    this.activity.loggedIn = false;
                    this.activity.hideAuthOverlay();
                }
                return;
            case 2:
                this.activity.hideLoadingOverlay();
                return;
            case 3:
                // Hides the view and resets alpha to 1, so a later show starts fully opaque
                // whatever alpha it was left at.
                this.activity.authView.setVisibility(View.GONE);
                this.activity.authView.setAlpha(1.0f);
                return;
            case 4:
                // Besides hiding and resetting alpha, this clears the overlay's tag and updates
                // the system bars once the overlay is gone.
                this.activity.loadingOverlay.setVisibility(View.GONE);
                this.activity.loadingOverlay.setTag(null);
                this.activity.loadingOverlay.setAlpha(1.0f);
                this.activity.updateSystemBars();
                return;
            case 5:
                // Read contacts right away when allowed, otherwise explain before asking.
                if (this.activity.hasPermission("android.permission.READ_CONTACTS")) {
                    ContentResolver contentResolver = this.activity.getContentResolver();
                    // Contacts are read on a new plain thread through UiRequest mode 10, off the
                    // UI thread.
                    new Thread(new UiRequest(this.activity, contentResolver, 10)).start();
                } else if (!this.activity.contactsPermissionPending) {
                    new AlertDialog.Builder(this.activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                            .setTitle("Izinkan akses kontak?")
                            .setMessage("Sapaku akan mencocokkan nomor di kontak Anda untuk menemukan teman yang sudah memakai Sapaku. Nomor diubah menjadi kode acak di HP sebelum dikirim, nama kontak tidak dikirim, dan tidak ada yang disimpan.")
                            .setPositiveButton("Lanjutkan", new DialogButtonListener(this.activity, 1))
                            .setNegativeButton("Batal", new DialogButtonListener(this.activity, 2))
                            .setOnCancelListener(new ContactsDeniedCancelListener(this.activity))
                            .show();
                }
                return;
            default:
                this.activity.openExternalLink(Uri.parse("https://portal.example/aplikasi/google"));
                return;
        }
    }
}
