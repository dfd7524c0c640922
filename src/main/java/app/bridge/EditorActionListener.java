/*
 * Lets the keyboard's done action, or an Enter key, submit the owner's login form.
 */
package app.bridge;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/** Mengirim login saat tombol selesai atau Enter ditekan di keyboard. */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final LoginView owner;

    public EditorActionListener(LoginView owner) { this.owner = owner; }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Submits on IME_ACTION_DONE. For any other action it submits only when the event is an
        // Enter key; otherwise it returns false so default handling continues.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
        }
        this.owner.submitLogin();
        return true;
    }
}
