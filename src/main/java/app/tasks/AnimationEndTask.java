/*
 * Runs when an animation or a delay ends, chosen by mode; target takes the type that mode casts
 * to. Mode 2 closes the incoming-call screen, mode 3 hides the progress bar of a finished page
 * load (target ChromeClient), and mode 4 ends ringing when RingService's 35 s timeout passes.
 */
package app.tasks;

import android.view.View;

import app.bridge.ChromeClient;

import com.evviria.app.IncomingCallActivity;
import com.evviria.app.RingService;

public final class AnimationEndTask implements Runnable {
    public final int mode;
    public final Object target;

    public AnimationEndTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 2:
                ((IncomingCallActivity) target).finish();
                return;
            case 3:
                // Hidden and shrunk back to the left edge, ready for the next load.
                View bar = ((ChromeClient) target).activity.topBar;
                bar.setAlpha(0f);
                bar.setScaleX(0f);
                return;
            default:
                RingService.stopRingingFor((RingService) target, null);
                return;
        }
    }
}
