/*
 * Runnable that dispatches a JS event from the activity. Mode 0 sends message unchanged as the
 * contacts event, and any other mode sends it as the FCM token event.
 */
package app.bridge;

import com.evviria.app.MainActivity;

import org.json.JSONObject;

public final class JsBridgeTask implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final int mode;

    public JsBridgeTask(MainActivity mainActivity, String message, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.dispatchJsEvent("evviria-contacts", message);
                return;
            default:
                // The token is wrapped with JSONObject.quote so it arrives as a quoted JSON
                // string. Contacts data is passed on unchanged.
                String escaped = JSONObject.quote(message);
                activity.dispatchJsEvent("evviria-fcm", escaped);
                return;
        }
    }
}
