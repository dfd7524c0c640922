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
    public final String imageUrl, callerId, title, body;

    public NotifyImageTask(RingService service, String imageUrl, String callerId, String title, String body) {
        this.service = service;
        this.imageUrl = imageUrl;
        this.callerId = callerId;
        this.title = title;
        this.body = body;
    }

    @Override
    public final void run() {
        String currentCall = RingService.currentCallId;
        RingService s = service;

        Bitmap bitmap = NetUtil.fetchBitmap(imageUrl);
        // The call id is re-read after the slow download, so a call that ended or changed
        // meanwhile is left alone. A null bitmap also leaves the notification unchanged.
        if ( bitmap!= null && callerId != null && callerId.equals( RingService.currentCallId )) {
            NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again under the same id 4401 replaces the notification shown under that id
            // rather than adding another.
            nm.notify(4401, NotificationHelper.buildIncomingCallNotification(s, callerId, title, body,  bitmap));
        }
    }
}
