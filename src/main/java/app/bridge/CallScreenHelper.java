/*
 * Two static wrappers, each calling a single window-related setter on an IncomingCallActivity.
 */
package app.bridge;

import com.evviria.app.IncomingCallActivity;

/** Membuat aktivitas panggilan tampil di atas layar kunci dan menyalakan layar. */
public abstract class CallScreenHelper {
    public static void showOverLockScreen(IncomingCallActivity activity) {
        activity.setShowWhenLocked(true);
    }
     public static void turnOnScreen(IncomingCallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
