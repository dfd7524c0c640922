/*
 * Every branch first ignores the click while owner.loading is true, so a running login is never
 * interrupted. Most branches close the auth overlay and then load a page or redirect. The Google
 * branch instead passes a URL to openExternalLink and leaves the overlay up.
 */
package app.bridge;

import android.net.Uri;
import android.view.View;

import com.evviria.app.MainActivity;

/** Tautan di layar login, diabaikan selama login berjalan:
     0 = lupa kata sandi, 1 = masuk dengan Google, 2 = daftar,
     lainnya = tutup layar login lalu lanjutkan. */
public final class LoginLinkClickListener implements View.OnClickListener {
    public  final int action;
    public  final LoginView owner;
    public final  MainActivity activity;

    public LoginLinkClickListener(LoginView owner, MainActivity activity, int action) {
        this.action = action;
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(View ignored) {
        switch (action) {
            case 0:
                if (this.owner.loading) return;
                MainActivity activity = this.activity;
                // The overlay is hidden before loading, so the WebView page under it is what the
                // user sees next.
                activity.hideAuthOverlay();
                activity.webView.loadUrl("https://portal.example/forgot-password");
                return;
            case 1:
                if (this.owner.loading) return;
                // The overlay stays visible here, because the sign-in URL is opened outside the
                // WebView.
                this.activity.openExternalLink(Uri.parse("https://portal.example/aplikasi/google"));
                return;
            case 2:
                if (this.owner.loading) return;
                MainActivity act = this.activity;
                act.hideAuthOverlay();
                act.webView.loadUrl("https://portal.example/register");
                return;

            default:
                if (this.owner.loading) return;
                MainActivity act2 = this.activity;
                act2.hideAuthOverlay();
                // Runs only after the overlay is gone, so the redirect happens in the visible
                // WebView.
                act2.redirectFromLoginPage();
                return;
        }
    }
}
