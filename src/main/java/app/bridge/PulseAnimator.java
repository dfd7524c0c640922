/*
 * Each run flips expanded and animates toward the new state. The end action schedules this same
 * object again, so the pulse keeps looping until the view's animation is cancelled.
 */
package app.bridge;

import android.view.View;

/** Animasi denyut berulang: bergantian membesar sambil memudar dan kembali normal. */
public final class PulseAnimator implements Runnable {
    public final View view;

    public boolean expanded;

    public PulseAnimator(View view) {
        this.view = view;
        // Starting at true means the first run animates to normal size and full opacity.
        this.expanded = true;
    }

    @Override
    public final void run() {
        this.expanded = !this.expanded;
        this.view.animate().scaleX(this.expanded ? 1.18f : 1f).scaleY(this.expanded ? 1.18f : 1f)
                .alpha(this.expanded ? 0.35f : 1f)
                .setDuration(1100L)
                .withEndAction(this)
                .start();
    }
}
