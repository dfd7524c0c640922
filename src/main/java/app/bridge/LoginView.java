/*
 * Builds the branded sign-in screen in code. A FrameLayout holds two decorative glow views behind
 * a full-screen ScrollView. The ScrollView's column has a flexible header (logo, title, subtitle)
 * above a card with the error banner, identifier and password fields, the login, Google and
 * register actions, and a version line. The constructor only lays out and wires views. Colors,
 * texts and which optional rows show are applied later by bindState from a BrandConfig, which is
 * also kept in state so setLoading can restore the button label. submitLogin checks the input,
 * hides the keyboard and queues the login request on NetUtil.IO_EXECUTOR.
 */
package app.bridge;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evviria.app.MainActivity;
import com.evviria.app.R;

import org.json.JSONObject;

public final class LoginView extends FrameLayout {
    public final MainActivity activity;
    public final View topGlow;
    public final View bottomGlow;
    public final LinearLayout header;
    public final FrameLayout logoFrame;
    public final ImageView logo;
    public final TextView title;
    public final TextView subtitle;
    public final LinearLayout card;
    public final TextView badge;
    public final TextView heading;
    public final TextView description;
    public final TextView errorText;
    public final TextView helpText;
    public final EditText emailInput;
    public final EditText passwordInput;
    public final TextView showPasswordToggle;
    public final TextView forgotPassword;
    public final FrameLayout loginButton;
    public final ProgressBar progressBar;
    public final TextView loginLabel;
    public final LinearLayout dividerRow;
    public final FrameLayout googleButton;
    public final TextView registerPrompt;
    public final TextView registerLink;
    public final TextView registerButton;
    /**
     * Last config passed to bindState. It is null until then, and in that case setLoading falls
     * back to a fixed label.
     */
    public BrandConfig state;
    /**
     * True between setLoading(true) and setLoading(false). submitLogin returns early while it is
     * set, and bindState shows the processing label instead of the configured button text.
     */
    public boolean loading;

    /**
     * context is only used to create views, while mainActivity is kept in activity and handed to
     * the listeners. versionName is shown as given under the card. No brand colors or brand texts
     * are set here, so the screen stays blank and uncolored until bindState runs.
     */
    public LoginView(MainActivity context, MainActivity mainActivity, String versionName) {
        super(context);
        this.activity = mainActivity;
        // Being clickable makes this overlay consume touches on its empty areas, so they do not
        // reach views underneath.
        setClickable(true);

        // With the frame's default top-start placement, translation moves the first glow 150dp
        // right and up and the second 130dp left and 120dp down, so part of each lies outside the
        // view. They have no background until bindState sets radial gradients.
        topGlow = new View(context);
        addView(topGlow, new LayoutParams(dp(360), dp(360)));
        topGlow.setTranslationX(dp(150));
        topGlow.setTranslationY(-dp(150));
        bottomGlow = new View(context);
        addView(bottomGlow, new LayoutParams(dp(260), dp(260)));
        bottomGlow.setTranslationX(-dp(130));
        bottomGlow.setTranslationY(dp(120));

        // fillViewport stretches the column to at least the screen height, which lets the header's
        // weight take the spare height and keeps the card at the bottom when the content is short.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(false);
        addView(scrollView, new LayoutParams(-1, -1));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(root, new ViewGroup.LayoutParams(-1, -1));

        header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER);
        header.setPadding(dp(24), dp(48), dp(24), dp(40));
        header.setMinimumHeight(dp(250));
        // With height 0 and weight 1, the header gets whatever height the card leaves, but never
        // less than the 250dp minimum set above. On short screens the column scrolls instead.
        root.addView(header, new LinearLayout.LayoutParams(-1, 0, 1f));

        logoFrame = new FrameLayout(context);
        header.addView(logoFrame, new LinearLayout.LayoutParams(dp(88), dp(88)));
        logo = new ImageView(context);
        logo.setImageResource(R.drawable.logo_green);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoFrame.addView(logo, new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER));

        title = NotificationHelper.createText(context, "", 34, -527123, 800);
        title.setLetterSpacing(-0.02f);
        header.addView(title, topMarginParams(-2, 20));

        // The color given here is replaced by bindState, which sets the subtitle to the accent
        // color and hides it when the text is empty.
        subtitle = NotificationHelper.createText(context, "", 14.5f, 0, 600);
        subtitle.setGravity(Gravity.CENTER);
        header.addView(subtitle, topMarginParams(-2, 8));

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(24), dp(12), dp(24), dp(28));
        card.setElevation(dp(12));
        root.addView(card, new LinearLayout.LayoutParams(-1, -2));

        View grabber = new View(context);
        // A small rounded bar centered at the top of the card, drawn in the same color as the
        // divider lines and the Google button outline.
        grabber.setBackground(NotificationHelper.roundedRect(-1778227, dp(2)));
        LinearLayout.LayoutParams grabberParams = new LinearLayout.LayoutParams(dp(40), dp(4));
        grabberParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(grabber, grabberParams);

        badge = NotificationHelper.createText(context, "", 13, 0, 600);
        badge.setPadding(dp(14), dp(11), dp(14), dp(11));
        card.addView(badge, topMarginParams(-1, 18));

        heading = NotificationHelper.createText(context, "", 26, -14670558, 800);
        heading.setLetterSpacing(-0.015f);
        card.addView(heading, topMarginParams(-2, 20));
        description = NotificationHelper.createText(context, "", 14, -10787488, 400);
        card.addView(description, topMarginParams(-2, 8));

        // Stays hidden until showError gets a message. It sits above the fields, so showing it
        // pushes them down.
        errorText = NotificationHelper.createText(context, "", 13.5f, -4971752, 600);
        errorText.setBackground(NotificationHelper.roundedRect(-135956, dp(12)));
        errorText.setPadding(dp(14), dp(12), dp(14), dp(12));
        errorText.setVisibility(View.GONE);
        card.addView(errorText, topMarginParams(-1, 16));

        helpText = NotificationHelper.createText(context, "", 12.5f, -10787488, 600);
        card.addView(helpText, topMarginParams(-2, 22));

        // Takes either an email or a phone number, as the hint says. The email input type only
        // shapes the keyboard, and submitLogin does no format check.
        emailInput = createInputField(context);
        emailInput.setHint("nama@email.com atau 08xxxxxxxxxx");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Autofill hints exist only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            emailInput.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        }
        card.addView(emailInput, matchWidthParams(dp(56), 8));

        card.addView(NotificationHelper.createText(context, "Password", 12.5f, -10787488, 600), topMarginParams(-2, 16));

        // The password EditText and the show/hide label share a FrameLayout, so the label is drawn
        // over the right end of the field, inside the padding left free for it.
        FrameLayout passwordField = new FrameLayout(context);
        passwordInput = createInputField(context);
        passwordInput.setHint("Masukkan password");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            passwordInput.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }
        // Extra right padding leaves room for the show/hide toggle.
        passwordInput.setPadding(dp(18), 0, dp(84), 0);
        NotificationHelper.applyFontWeight(passwordInput, 600);
        FrameLayout.LayoutParams passwordParams = new FrameLayout.LayoutParams(-1, dp(56));
        passwordField.addView(passwordInput, passwordParams);
        // The keyboard action on this field goes to EditorActionListener. With IME_ACTION_DONE set
        // above, that action is the done key.
        passwordInput.setOnEditorActionListener(new EditorActionListener(this));

        showPasswordToggle = NotificationHelper.createText(context, "Lihat", 13, 0, 700);
        showPasswordToggle.setGravity(Gravity.CENTER);
        showPasswordToggle.setPadding(dp(18), 0, dp(18), 0);
        FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(-2, dp(56), Gravity.END | Gravity.CENTER_VERTICAL);
        passwordField.addView(showPasswordToggle, toggleParams);
        // PasswordToggleListener gets mode 0 here and mode 1 on the login button, so one class
        // serves both clicks.
        showPasswordToggle.setOnClickListener(new PasswordToggleListener(this, 0));
        card.addView(passwordField, matchWidthParams(dp(56), 8));

        forgotPassword = NotificationHelper.createText(context, "Lupa password?", 13.5f, 0, 700);
        forgotPassword.setPadding(dp(4), dp(8), dp(2), dp(8));
        LinearLayout.LayoutParams forgotParams = topMarginParams(-2, 6);
        forgotParams.gravity = Gravity.END;
        card.addView(forgotPassword, forgotParams);

        // The button is a FrameLayout with a spinner and a label side by side. setLoading toggles
        // the spinner and swaps the label text instead of replacing views.
        loginButton = new FrameLayout(context);
        loginButton.setElevation(dp(3));
        LinearLayout loginInner = new LinearLayout(context);
        loginInner.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        // The spinner tint uses the same color value as the login label text.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(-527123));
        progressBar.setVisibility(View.GONE);
        loginInner.addView(progressBar, new LinearLayout.LayoutParams(dp(20), dp(20)));
        loginLabel = NotificationHelper.createText(context, "", 16, -527123, 700);
        LinearLayout.LayoutParams loginLabelParams = new LinearLayout.LayoutParams(-2, -2);
        loginLabelParams.leftMargin = dp(10);
        loginInner.addView(loginLabel, loginLabelParams);
        loginButton.addView(loginInner, new FrameLayout.LayoutParams(-1, -1));
        loginButton.setOnClickListener(new PasswordToggleListener(this, 1));
        card.addView(loginButton, matchWidthParams(dp(56), 14));

        // The divider row and the Google button are shown only when the config enables Google
        // login, as set in bindState.
        dividerRow = new LinearLayout(context);
        dividerRow.setGravity(Gravity.CENTER_VERTICAL);
        View dividerLeft = new View(context);
        dividerLeft.setBackgroundColor(-1778227);
        dividerRow.addView(dividerLeft, new LinearLayout.LayoutParams(0, dp(1), 1f));
        TextView dividerText = NotificationHelper.createText(context, "atau", 12.5f, -10787488, 600);
        dividerText.setPadding(dp(14), 0, dp(14), 0);
        dividerRow.addView(dividerText);
        View dividerRight = new View(context);
        dividerRight.setBackgroundColor(-1778227);
        dividerRow.addView(dividerRight, new LinearLayout.LayoutParams(0, dp(1), 1f));
        card.addView(dividerRow, topMarginParams(-1, 22));

        googleButton = new FrameLayout(context);
        LinearLayout googleInner = new LinearLayout(context);
        googleInner.setGravity(Gravity.CENTER);
        ImageView googleIcon = new ImageView(context);
        googleIcon.setImageResource(R.drawable.ic_google);
        googleInner.addView(googleIcon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView googleLabel = NotificationHelper.createText(context, "Masuk dengan Google", 15, -14670558, 700);
        LinearLayout.LayoutParams googleLabelParams = new LinearLayout.LayoutParams(-2, -2);
        googleLabelParams.leftMargin = dp(12);
        googleInner.addView(googleLabel, googleLabelParams);
        googleButton.addView(googleInner, new FrameLayout.LayoutParams(-1, -1));
        GradientDrawable googleBackground = NotificationHelper.roundedRect(Color.WHITE, dp(16));
        googleBackground.setStroke(dp(1), -1778227);
        googleButton.setBackground(NotificationHelper.ripple(googleBackground, 0x1A000000, dp(16)));
        // The mode numbers given to LoginLinkClickListener tell the four link views apart: 1 here,
        // 0 for forgot password, 2 for the register row and 3 for the register button.
        googleButton.setOnClickListener(new LoginLinkClickListener(this, mainActivity, 1));
        card.addView(googleButton, matchWidthParams(dp(56), 16));

        LinearLayout registerDivider = new LinearLayout(context);
        registerDivider.setGravity(Gravity.CENTER);
        registerDivider.setPadding(0, dp(8), 0, dp(8));
        registerPrompt = NotificationHelper.createText(context, "", 14, -10787488, 400);
        registerDivider.addView(registerPrompt);
        registerLink = NotificationHelper.createText(context, "", 14, 0, 800);
        LinearLayout.LayoutParams registerLinkParams = new LinearLayout.LayoutParams(-2, -2);
        registerLinkParams.leftMargin = dp(5);
        registerDivider.addView(registerLink, registerLinkParams);
        card.addView(registerDivider, topMarginParams(-1, 20));

        registerButton = NotificationHelper.createText(context, "", 14, -10787488, 600);
        registerButton.setGravity(Gravity.CENTER);
        registerButton.setPadding(dp(18), dp(11), dp(18), dp(11));
        LinearLayout.LayoutParams registerButtonParams = topMarginParams(-2, 6);
        registerButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(registerButton, registerButtonParams);

        TextView version = NotificationHelper.createText(context, "Versi " + versionName, 11, -6642786, 400);
        LinearLayout.LayoutParams versionParams = topMarginParams(-2, 14);
        versionParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(version, versionParams);

        // The click listener is set on the whole register row, not only on the link text inside
        // it.
        forgotPassword.setOnClickListener(new LoginLinkClickListener(this, mainActivity, 0));
        registerDivider.setOnClickListener(new LoginLinkClickListener(this, mainActivity, 2));
        registerButton.setOnClickListener(new LoginLinkClickListener(this, mainActivity, 3));
    }

    /**
     * Radial gradient from color at the center to fully transparent at radius pixels. bindState
     * passes dp(180) for the 360dp top glow and dp(130) for the 260dp bottom glow, so each fades
     * out exactly at its edge. Level use is off, so the drawable's level does not scale the
     * gradient.
     */
    public static GradientDrawable createGlowDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawable.setColors(new int[]{color, Color.TRANSPARENT});
        drawable.setGradientRadius(radius);
        drawable.setGradientCenter(0.5f, 0.5f);
        drawable.setUseLevel(false);
        return drawable;
    }

    /**
     * Applies a BrandConfig to every view and can run again to re-theme the screen. Texts are set
     * as given. The subtitle, badge, description and register prompt are hidden when their text is
     * empty, and the register button follows its visibility flag.
     */
    public final void bindState(BrandConfig brandConfig) {
        state = brandConfig;
        // Brand colors fall back to the defaults when missing or malformed.
        int primary = -15582158;
        // Any RuntimeException from parsing leaves only that one default in place, so one bad
        // value does not affect the other three colors.
        try {
            primary = Color.parseColor(brandConfig.primaryColor);
        } catch (RuntimeException ignored) {
        }
        int primaryDark = -15979997;
        try {
            primaryDark = Color.parseColor(brandConfig.primaryDarkColor);
        } catch (RuntimeException ignored) {
        }
        int accent = -2575764;
        try {
            accent = Color.parseColor(brandConfig.accentColor);
        } catch (RuntimeException ignored) {
        }
        int surface = -527123;
        try {
            surface = Color.parseColor(brandConfig.backgroundColor);
        } catch (RuntimeException ignored) {
        }

        // The background runs top to bottom from primaryDark to primary and ends on a blend of the
        // two with factor 0.35.
        int bgTop = primaryDark;
        int bgBottom = primary;
        int bgEnd = NotificationHelper.blendColors(primary, primaryDark, 0.35f);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{bgTop, bgBottom, bgEnd}));
        // The top glow uses the accent color. The bottom glow uses primary blended with factor
        // 0.25, and each goes through withAlpha with its own value.
        topGlow.setBackground(createGlowDrawable(NotificationHelper.withAlpha(accent, 70), dp(180)));
        bottomGlow.setBackground(createGlowDrawable(NotificationHelper.withAlpha(NotificationHelper.blendColors(primary, Color.WHITE, 0.25f), 60), dp(130)));

        GradientDrawable brandCircle = NotificationHelper.roundedRect(surface, dp(28));
        logoFrame.setBackground(brandCircle);
        logoFrame.setElevation(dp(6));

        title.setText(brandConfig.brandName);
        subtitle.setText(brandConfig.tagline);
        subtitle.setTextColor(accent);
        subtitle.setVisibility(TextUtils.isEmpty(brandConfig.tagline) ? View.GONE : View.VISIBLE);

        // Only the top corners of the card are rounded.
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(surface);
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the first four values are nonzero.
        cardBackground.setCornerRadii(new float[]{dp(32), dp(32), dp(32), dp(32), 0, 0, 0, 0});
        card.setBackground(cardBackground);

        badge.setText(brandConfig.announcement);
        badge.setTextColor(primaryDark);
        badge.setBackground(NotificationHelper.roundedRect(NotificationHelper.withAlpha(accent, 56), dp(12)));
        badge.setVisibility(TextUtils.isEmpty(brandConfig.announcement) ? View.GONE : View.VISIBLE);
        heading.setText(brandConfig.loginTitle);
        description.setText(brandConfig.loginSubtitle);
        description.setVisibility(TextUtils.isEmpty(brandConfig.loginSubtitle) ? View.GONE : View.VISIBLE);
        helpText.setText(brandConfig.identifierLabel);

        emailInput.setBackground(NotificationHelper.fieldBackground(getContext(), primary));
        passwordInput.setBackground(NotificationHelper.fieldBackground(getContext(), primary));
        emailInput.setHighlightColor(NotificationHelper.withAlpha(accent, 90));
        passwordInput.setHighlightColor(NotificationHelper.withAlpha(accent, 90));
        showPasswordToggle.setTextColor(primary);
        forgotPassword.setTextColor(primary);

        // If bindState runs during a request, the label keeps the processing text instead of
        // switching back to the configured text.
        loginLabel.setText(loading ? "Memproses..." : brandConfig.loginButtonLabel);
        // Left-to-right gradient from primary to primaryDark with 16dp corners, wrapped in a
        // ripple that has the same corner radius.
        GradientDrawable loginBackground = new GradientBackground(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{primary, primaryDark});
        loginBackground.setCornerRadius(dp(16));
        loginButton.setBackground(NotificationHelper.ripple(loginBackground, NotificationHelper.withAlpha(Color.WHITE, 50), dp(16)));

        boolean showGoogle = brandConfig.showGoogleLogin;
        dividerRow.setVisibility(showGoogle ? View.VISIBLE : View.GONE);
        googleButton.setVisibility(showGoogle ? View.VISIBLE : View.GONE);

        registerPrompt.setText(brandConfig.registerPrompt);
        registerPrompt.setVisibility(TextUtils.isEmpty(brandConfig.registerPrompt) ? View.GONE : View.VISIBLE);
        registerLink.setText(brandConfig.registerLabel);
        registerLink.setTextColor(primary);
        // Two spaces and an arrow are appended to the configured text on every bind.
        registerButton.setText(brandConfig.guestButtonLabel + "  \u2192");
        GradientDrawable registerBackground = NotificationHelper.roundedRect(Color.TRANSPARENT, dp(24));
        registerBackground.setStroke(dp(1), NotificationHelper.withAlpha(-10787488, 50));
        registerButton.setBackground(NotificationHelper.ripple(registerBackground, 0x14000000, dp(24)));
        registerButton.setVisibility(brandConfig.showGuestButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Converts dp to pixels through NotificationHelper using this view's context. Every size in
     * this class goes through here, so stored sizes and margins are in pixels.
     */
    public final int dp(float value) {
        return NotificationHelper.dp(getContext(), value);
    }

    /**
     * Shared base for both fields: single-line, vertically centered text with 18dp side padding.
     * Callers then set the hint, input type, IME action and autofill. bindState sets the
     * background, and the password field also replaces the padding.
     */
    public final EditText createInputField(MainActivity context) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setTextSize(15.5f);
        input.setTextColor(-14670558);
        input.setHintTextColor(-6050906);
        input.setPadding(dp(18), 0, dp(18), 0);
        input.setGravity(Gravity.CENTER_VERTICAL);
        NotificationHelper.applyFontWeight(input, 600);
        return input;
    }

    /**
     * width is a raw LayoutParams value (-1 match_parent, -2 wrap_content), and marginTop is in dp
     * and converted here. The height is always wrap_content.
     */
    public final LinearLayout.LayoutParams topMarginParams(int width, int marginTop) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2);
        params.topMargin = dp(marginTop);
        return params;
    }

    /**
     * height must already be in pixels (callers pass dp(56)), while marginTop is converted from dp
     * here. A raw 56 would give a field only 56 pixels tall.
     */
    public final LinearLayout.LayoutParams matchWidthParams(int height, int marginTop) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height);
        params.topMargin = dp(marginTop);
        return params;
    }

    /**
     * While true, this disables the login button and both inputs and dims the button to 0.92
     * alpha. When cleared, the label goes back to the config's text, or to the fixed fallback if
     * bindState never ran.
     */
    public final void setLoading(boolean value) {
        loading = value;
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
        loginLabel.setText(value ? "Memproses..." : (state != null ? state.loginButtonLabel : "Masuk"));
        loginButton.setEnabled(!value);
        emailInput.setEnabled(!value);
        passwordInput.setEnabled(!value);
        loginButton.setAlpha(value ? 0.92f : 1f);
    }

    /**
     * null hides the banner and returns with no animation. Any other string, even an empty one,
     * shows the banner and replays the shake.
     */
    public final void showError(String message) {
        if (message == null) {
            errorText.setVisibility(View.GONE);
            return;
        }
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
        // Short horizontal shake to draw attention to the error.
        ObjectAnimator shake = ObjectAnimator.ofFloat(errorText, "translationX",
                0, dp(10), -dp(8), dp(6), -dp(3), 0);
        // Offsets go 0, +10, -8, +6, -3, 0 dp, each swing smaller than the last, over 380 ms.
        // Ending at 0 leaves the banner where it started.
        shake.setDuration(380);
        shake.start();
    }

    public final void submitLogin() {
        if (loading) {
            return;
        }
        String identifier = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // The empty identifier is checked first. With both fields empty, the message asks for the
        // email or phone number and focus goes to the email field.
        if (identifier.isEmpty() || password.isEmpty()) {
            showError(identifier.isEmpty() ? "Isi email atau nomor HP Anda." : "Isi password Anda.");
            (identifier.isEmpty() ? emailInput : passwordInput).requestFocus();
            return;
        }
        // Clears any earlier error banner before the request goes out.
        showError(null);
        // Hides the soft keyboard using this view's window token. The lookup is null-checked
        // before use.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        // Loading is set through the activity's authView before the request is queued.
        activity.authView.setLoading(true);
        ResultCallback callback = new ResultCallback(activity, 1);
        JSONObject body = new JSONObject();
        try {
            body.put("identifier", identifier);
            body.put("password", password);
        } catch (Exception ignored) {
        }
        // The request carries the JSON body to the login path with POST and runs on
        // NetUtil.IO_EXECUTOR, so this method returns at once. ResultCallback in mode 1 is the
        // listener handed to it.
        NetworkTask request = new NetworkTask("/api/v1/auth/login", "POST", body, callback, 0);
        NetUtil.IO_EXECUTOR.execute(request);
    }

}
