/*
 * Task listener that, on success, compares the received token with the one stored in private
 * shared preferences. A new non-null token is saved and then forwarded on the UI thread through
 * JsBridgeTask mode 1. Failed tasks and null tokens change nothing.
 * Background requests hand their results to the same class, through onResult.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evviria.app.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

import org.json.JSONObject;

public final class ResultCallback implements OnCompleteListener<String> {
    public final MainActivity activity;
    public final int mode;

    public ResultCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();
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

    /**
     * Background results, by mode: 1 (password login) and 3 (Google code exchange) complete the
     * login with the returned refresh token, or stop the spinner and show the error; 2 shows the
     * downloaded logo; 4 applies and caches the app settings.
     */
    public void onResult(Object result, String error) {
        MainActivity a = activity;
        switch (mode) {
            case 1:
            case 3:
                if (error != null) {
                    a.authView.setLoading(false);
                    a.authView.showError(error);
                } else {
                    a.completeLogin(((JSONObject) result).optString("refreshToken"));
                }
                return;
            case 2:
                Bitmap logo = result == null ? null : BitmapFactory.decodeFile(((File) result).getPath());
                if (logo != null) {
                    a.authView.logo.setImageBitmap(logo);
                    a.logoView.setImageBitmap(logo);
                }
                return;
            default:
                // A failed settings request keeps the cached config.
                if (result == null) return;
                a.config.applyJson((JSONObject) result);
                a.prefs.edit().putString("app_config_json", result.toString()).apply();
                a.authView.bindState(a.config);
                a.applyBranding();
                a.updateSystemBars();
                a.injectAppCss();
                a.loadLogo();
                a.showUpdateDialog();
        }
    }
}
