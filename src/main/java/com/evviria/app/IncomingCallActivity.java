/*
 * Full-screen incoming call screen that shows over the lock screen, built entirely in code. Every
 * intent, first or new, goes through showIncomingCall, which closes the screen unless the intent's
 * call id equals RingService.currentCallId. Otherwise it rebuilds the whole view tree: header,
 * pulsing avatar, caller name, status text and two action buttons. The static current reference
 * lets RingService.stopRingingFor reach the visible instance.
 */
package com.evviria.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import core.BackgroundTask;

import app.bridge.ActionClickListener;
import app.bridge.CallScreenHelper;
import app.bridge.NotificationHelper;
import app.bridge.PulseAnimator;

public final class IncomingCallActivity extends Activity {
    /**
     * Call id and URL of the call on screen, replaced by each intent passed to showIncomingCall.
     */
    public String callId;
    public String callUrl;
    /**
     * Weak, so holding the static does not keep a finished activity in memory.
     */
    public static WeakReference<IncomingCallActivity> current = new WeakReference<IncomingCallActivity>(null);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A newer instance overwrites the reference left by an older one, and onDestroy relies on
        // this to decide whether to clear it.
        current = new WeakReference<IncomingCallActivity>(this);
        // Show over the lock screen and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            CallScreenHelper.showOverLockScreen(this);
            CallScreenHelper.turnOnScreen(this);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Applies on every release, so the display stays on while the call screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotificationHelper.ensureFonts(this);
        showIncomingCall(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this instance: the screen is rebuilt for the new call, or closed if
        // that call is not the one ringing.
        showIncomingCall(intent);
    }

    @Override
    public final void onBackPressed() {
        // Back closes only this screen; ringing and the ring notification are left running.
        finish();
    }

    public final void showIncomingCall(Intent intent) {
        this.callId = intent.getStringExtra("call");
        this.callUrl = intent.getStringExtra("url");
        String caller = intent.getStringExtra("caller");
        // A missing or empty caller falls back to a fixed display name, which feeds both the
        // generated avatar and the name text.
        if (caller == null || caller.isEmpty()) caller = "Pengguna Evviria";

        // Only show the screen while this call is still the one RingService is ringing.
        if (callId == null || !callId.equals(RingService.currentCallId)) {
            // Example: while RingService.currentCallId is c7, an intent for c7 is shown. An intent
            // for c5, one without a call id, or any intent after ringing stopped and the id was
            // reset to empty finishes the activity.
            finish();
            return;
        }

        // The root stacks a top-anchored content column and a bottom-anchored action row over a
        // vertical two-color gradient.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xFF1B5446, 0xFF0B2620}));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(0, NotificationHelper.dp(this, 96), 0, 0);

        content.addView(NotificationHelper.createText(this,
                "Panggilan suara Evviria",
            14,
            0xCCF7F4ED,
            600),
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout avatarWrap = new FrameLayout(this);
        final View pulse = new View(this);
        GradientDrawable pulseBg = new GradientDrawable();
        pulseBg.setShape(GradientDrawable.OVAL);
        pulseBg.setColor(0x33F7F4ED);
        pulse.setBackground(pulseBg);
        // The translucent 150dp circle is added before the avatar, so it draws behind it; both are
        // centered in the 170dp frame set up below.
        avatarWrap.addView(pulse,
            new FrameLayout.LayoutParams(
                NotificationHelper.dp(this, 150),
                NotificationHelper.dp(this, 150),
                Gravity.CENTER));
        final ImageView avatar = new ImageView(this);
        // Starts with a bitmap generated from the caller name; the URL-based image task is started
        // further down.
        avatar.setImageBitmap(NotificationHelper.createAvatar(caller));
        avatarWrap.addView(avatar,
            new FrameLayout.LayoutParams(
                NotificationHelper.dp(this, 112),
                NotificationHelper.dp(this, 112),
                Gravity.CENTER));
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(
            NotificationHelper.dp(this, 170),
            NotificationHelper.dp(this, 170));
        avatarLp.topMargin = NotificationHelper.dp(this, 36);
        content.addView(avatarWrap, avatarLp);

        TextView nameText = NotificationHelper.createText(this, caller,
            28,
            Color.WHITE,
            800);
        nameText.setGravity(Gravity.CENTER);
        nameText.setPadding(
            NotificationHelper.dp(this, 24),
            0,
            NotificationHelper.dp(this, 24),
            0);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = NotificationHelper.dp(this, 20);
        content.addView(nameText, nameLp);

        TextView status = NotificationHelper.createText(this, "Memanggil...",
            15,
            0xB3F7F4ED,
            400);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = NotificationHelper.dp(this, 6);
        content.addView(status, statusLp);

        root.addView(content,
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER);
        // Each button has width 0 and weight 1, so the row splits into two equal halves. Both
        // buttons use ActionClickListener with this activity and a different second argument.
        actions.addView(createActionButton("Tolak",
                0xFFE5484D, R.drawable.ic_call_end,
                new ActionClickListener(this, 0)),
            new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f));
        actions.addView(createActionButton("Angkat",
                0xFF2FB36B, R.drawable.ic_call,
                new ActionClickListener(this, 1)),
            new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f));
        FrameLayout.LayoutParams actionsLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM);
        // The row keeps 72dp above the bottom edge on any screen height.
        actionsLp.bottomMargin = NotificationHelper.dp(this, 72);
        root.addView(actions, actionsLp);

        // One pass grows the circle to 118% and fades it to 35% alpha over 1100 ms; PulseAnimator
        // runs when that pass ends.
        pulse.animate()
            .scaleX(1.18f).scaleY(1.18f).alpha(0.35f)
            .setDuration(1100)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .withEndAction(new PulseAnimator(pulse))
            .start();

        String avatarUrl = RingService.currentAvatarUrl;
        // RingService starts this at empty and never assigns null, so no null check is needed. The
        // URL comes from the service, not from this intent.
        if (!avatarUrl.isEmpty()) {
            // The avatar URL work runs on its own thread, off the UI thread, with the ImageView
            // handed to the task.
            new Thread(new BackgroundTask(this, avatarUrl, avatar, 5)).start();
        }

        // Set only once the tree is complete; on a new intent this replaces the previous tree.
        setContentView(root);
    }

    /**
     * Builds one action: a 76dp tappable colored circle with a 32dp icon, with the label as a
     * caption 12dp below.
     */
    public final LinearLayout createActionButton(String label, int color, int icon, View.OnClickListener clickListener) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout circle = new FrameLayout(this);
        GradientDrawable circleBg = new GradientDrawable();
        circleBg.setShape(GradientDrawable.OVAL);
        circleBg.setColor(color);
        circle.setBackground(NotificationHelper.ripple(circleBg, 0x40FFFFFF, NotificationHelper.dp(this, 40)));
        circle.setElevation(NotificationHelper.dp(this, 6));
        circle.setClickable(true);
        // The label is also the content description, so screen readers announce the same text as
        // the caption.
        circle.setContentDescription(label);
        circle.setOnClickListener(clickListener);

        ImageView iconView = new ImageView(this);
        iconView.setImageResource(icon);
        circle.addView(iconView,
            new FrameLayout.LayoutParams(
                NotificationHelper.dp(this, 32),
                NotificationHelper.dp(this, 32),
                Gravity.CENTER));

        column.addView(circle,
            new LinearLayout.LayoutParams(
                NotificationHelper.dp(this, 76),
                NotificationHelper.dp(this, 76)));

        TextView caption = NotificationHelper.createText(this, label,
            14,
            0xE6F7F4ED,
            600);
        LinearLayout.LayoutParams captionLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        captionLp.topMargin = NotificationHelper.dp(this, 12);
        column.addView(caption, captionLp);
        return column;
    }

    @Override
    public final void onDestroy() {
        // Clears the reference only if no newer instance has replaced it, so destroying an old
        // screen never hides the visible one from stopRingingFor.
        if (current.get() == this) current = new WeakReference<IncomingCallActivity>(null);
        super.onDestroy();
    }
}
