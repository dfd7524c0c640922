/*
 * Task listener that, on success, compares the received token with the one stored in private
 * shared preferences. A new non-null token is saved and then forwarded on the UI thread through
 * JsBridgeTask mode 1. Failed tasks and null tokens change nothing.
 */
package app.bridge;

import android.content.Context;

import app.tasks.TaskCompleteListener;
import app.tasks.TaskResult;

import com.evviria.app.MainActivity;

public final class FcmTokenCallback implements TaskCompleteListener {
    public final MainActivity activity;
    public final int mode;

    public FcmTokenCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public void onComplete(TaskResult snapshot) {
        if (snapshot.isSuccessful()) {
            String token = (String) snapshot.getResult();
            // Store and forward the token only when it changed.
            if (token != null && !token.equals(activity.getApplicationContext().getSharedPreferences("evviria", Context.MODE_PRIVATE).getString("fcm_token", ""))) {
                activity.getApplicationContext().getSharedPreferences("evviria", Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply();
                // The token goes to the current MainActivity.instance, not the stored activity. If
                // no instance is alive, the token is still saved.
                MainActivity instance = MainActivity.instance.get();
                if (instance != null) {
                    instance.runOnUiThread(new JsBridgeTask(instance, token, 1));
                }
            }
        }
    }
}
