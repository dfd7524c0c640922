/*
 * Runs on the UI thread for JsBridge.setInCall (mode 1): the page reports a voice call starting
 * or ending, and the activity switches its call audio mode, wake lock and CallService.
 */
package app.tasks;

import app.bridge.JsBridge;

public final class InCallTask implements Runnable {
    public final int mode;
    public final JsBridge bridge;
    public final String callId;
    public final boolean inCall;

    public InCallTask(int mode, JsBridge bridge, String callId, boolean inCall) {
        this.mode = mode;
        this.bridge = bridge;
        this.callId = callId;
        this.inCall = inCall;
    }

    @Override
    public final void run() {
        bridge.activity.setCallState(inCall, callId);
    }
}
