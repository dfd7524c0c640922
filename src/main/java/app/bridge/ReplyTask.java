/*
 * Runs on the main thread after a background reply attempt and turns its boolean outcome into
 * feedback for the user. A sent reply is added to the conversation history and the chat
 * notification is posted again. A failed reply shows a toast instead.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/** Menampilkan hasil pengiriman balasan di thread utama, lalu menyelesaikan broadcast. */
public final class ReplyTask implements Runnable
{
    public final boolean sent;
    public final Context context;
    public final String conversationId;
    public final String replyText;
    /**
     * Must be finished exactly once. run does this as its last step on both branches.
     */
    public final BroadcastReceiver.PendingResult pendingResult;

    public ReplyTask(boolean sent, Context context, String conversationId,
                     String replyText, BroadcastReceiver.PendingResult pendingResult) {
        this.sent = sent;
        this.context = context;
        this.conversationId = conversationId;
        this.replyText = replyText;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        if (this.sent) {
            NotificationHelper.appendHistory(this.context, this.conversationId, "Anda", this.replyText, true);
            // Title and target path come from the "notif_meta" preferences under "<id>:conv" and
            // "<id>:url". A missing url falls back to "/pesan?c=<id>", so id "42" gives
            // "/pesan?c=42".
            SharedPreferences sp = this.context.getSharedPreferences("notif_meta", Context.MODE_PRIVATE);
            NotificationHelper.showChatNotification(this.context, this.conversationId, sp.getString(this.conversationId + ":conv", null),
                    sp.getString(this.conversationId + ":url", "/pesan?c=" + this.conversationId), null, true);
        } else {
            Toast.makeText(this.context, "Balasan gagal terkirim. Buka aplikasi untuk mencoba lagi.", Toast.LENGTH_LONG).show();
        }
        // Finishing only after the UI work keeps the broadcast alive until feedback is shown;
        // without this call the broadcast would stay pending.
        this.pendingResult.finish();
    }
}
