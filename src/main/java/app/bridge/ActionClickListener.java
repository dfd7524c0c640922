/*
 * The click behaviour is picked by action, and target must have the type that branch casts to:
 * IncomingCallActivity for 0 and 1, MainActivity otherwise. Declining notifies a receiver and
 * closes the call screen. Answering stops ringing, unlocks if needed and opens the main activity
 * at the call URL. The default branch hides the offline view and retries the page.
 */
package app.bridge;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.evviria.app.CallActionReceiver;
import com.evviria.app.IncomingCallActivity;
import com.evviria.app.MainActivity;
import com.evviria.app.RingService;

/** Penanganan klik: 0 = tolak panggilan, 1 = angkat panggilan dan buka aplikasi,
    lainnya = muat ulang halaman atau buka beranda. */
public final class ActionClickListener implements View.OnClickListener {

    public final Activity target;
    public  final int action;

    public ActionClickListener(Activity target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                IncomingCallActivity act = (IncomingCallActivity) target;
                // The decline goes as an explicit broadcast to CallActionReceiver with the call id
                // under "call". The screen closes at once, without waiting for the receiver.
                act.sendBroadcast(new Intent(act, CallActionReceiver.class)
                        .setAction("com.evviria.app.CALL_DECLINE")
                        .putExtra("call", act.callId));
                act.finish();
                return;

            case 1:
                IncomingCallActivity activity = (IncomingCallActivity) target;
                // Ringing for this call is stopped before the main activity is launched.
                RingService.stopRingingFor(activity, activity.callId);
                // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing MainActivity
                // instead of stacking a new one. The URL gets the answer flag through
                // appendAnswerFlag.
                Intent intent = new Intent(activity, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("com.evviria.app.URL", NotificationHelper.appendAnswerFlag(activity.callUrl));

                KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                // The keyguard is dismissed only on API 26 and above while the device is locked.
                // Otherwise the activity starts straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null && km.isKeyguardLocked()) {
                    km.requestDismissKeyguard(activity, null);
                }
                activity.startActivity(intent);
                activity.finish();
                return;
            default:
                MainActivity act2 = (MainActivity) target;
                // The offline view is hidden first so the page that is reloaded or loaded below
                // can be seen.
                act2.hideOfflineView();
                String current = act2.webView.getUrl();
                // A real page is reloaded. A null URL, or an about: or data: URL, loads the
                // configured homePath on the backend host instead; for example, homePath "/" loads
                // the site root.
                if (current != null && !current.startsWith("about:") && !current.startsWith("data:")) {
                    act2.webView.reload();
                } else {
                    act2.webView.loadUrl("https://portal.example" + act2.config.homePath);
                }
                return;
        }
    }
}
