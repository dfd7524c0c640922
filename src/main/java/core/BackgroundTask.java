/*
 * Work that must stay off the main thread, chosen by mode. Mode 4 reports a declined call to the
 * backend (arg the call id, target the broadcast's PendingResult, finished afterwards). Mode 5
 * loads the caller's avatar (arg its URL) into the call screen's ImageView (target).
 */
package core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.bridge.NetUtil;
import app.bridge.NotificationHelper;

import java.util.Locale;

public final class BackgroundTask implements Runnable {
    public final Context context;
    public final String arg;
    public final Object target;
    public final int mode;

    public BackgroundTask(Context context, String arg, Object target, int mode) {
        this.context = context;
        this.arg = arg;
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 4) {
            // Same upper-cased id form as the ringing report.
            NetUtil.postJson(context, "/api/v1/app/calls/" + arg.toUpperCase(Locale.ROOT) + "/decline", null);
            ((BroadcastReceiver.PendingResult) target).finish();
            return;
        }
        Bitmap bitmap = NetUtil.fetchBitmap(arg);
        if (bitmap != null) {
            ImageView view = (ImageView) target;
            view.post(() -> view.setImageBitmap(NotificationHelper.circleCrop(bitmap)));
        }
    }
}
