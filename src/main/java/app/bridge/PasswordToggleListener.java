/*
 * One listener class serves both the password visibility toggle and the submit button of a
 * LoginView, branching on mode. Both branches work on the owner's fields and methods.
 */
package app.bridge;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

/** Tombol di form login:
        0 = tampilkan/sembunyikan kata sandi.
        lainnya = kirim login. */
public final class PasswordToggleListener implements View.OnClickListener {

    public final LoginView owner;
    public  final int mode;


    public PasswordToggleListener(LoginView owner, int mode ){
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View ignored) {
        switch ( mode) {
            case 0:
                LoginView loginView = this.owner;
                EditText field = loginView.passwordInput;
                // The field counts as masked when its transformation is a
                // PasswordTransformationMethod. A click swaps between masked and plain text. The
                // label then names the next action, so a masked field becomes visible and the
                // label shows "Sembunyikan".
                boolean masked = field.getTransformationMethod() instanceof PasswordTransformationMethod;
                field.setTransformationMethod(masked ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                // Moves the cursor back to the end of the text after the transformation is
                // swapped.
                field.setSelection(field.getText().length());
                loginView.showPasswordToggle.setText(masked ? "Sembunyikan" : "Lihat");
                return;

            default:
                this.owner.submitLogin();
                return;
        }
    }
}
