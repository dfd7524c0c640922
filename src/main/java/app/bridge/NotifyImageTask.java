/*
 * Downloads a caller image off the main thread. It then swaps in an incoming-call notification
 * that shows the image, but only if the same call is still current.
 */
package app.bridge;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.evviria.app.RingService;

/** Mengunduh gambar di latar belakang lalu memperbarui notifikasi panggilan bila panggilannya masih sama. */
public final class NotifyImageTask implements Runnable {
    public final RingService service;
    public final String imageUrl, callId, caller, callUrl;

    public NotifyImageTask(RingService service, String imageUrl, String callId, String caller, String callUrl) {
        this.service = service;
        this.imageUrl = imageUrl;
        this.callId = callId;
        this.caller = caller;
        this.callUrl = callUrl;
    }

    @Override
    public final void run() {
        Bitmap bitmap = NetUtil.fetchBitmap(imageUrl);
        // The call id is re-read after the slow download, so a call that ended or changed
        // meanwhile is left alone. A null bitmap also leaves the notification unchanged.
        if (bitmap != null && callId != null && callId.equals(RingService.currentCallId)) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again under the same id 4401 replaces the notification shown under that id
            // rather than adding another.
            nm.notify(4401, NotificationHelper.buildIncomingCallNotification(service, callId, caller, callUrl, bitmap));
        }
    }
}
