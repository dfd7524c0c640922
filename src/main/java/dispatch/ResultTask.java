/*
 * Hands the outcome of a background request to its ResultCallback on the main thread: the
 * result (a parsed JSON body, mode 2, or a downloaded file, mode 3) or the user-facing error text.
 */
package dispatch;

import app.bridge.ResultCallback;

public final class ResultTask implements Runnable {
    public final ResultCallback callback;
    public final Object result;
    public final String error;
    public final int mode;

    public ResultTask(ResultCallback callback, Object result, String error, int mode) {
        this.callback = callback;
        this.result = result;
        this.error = error;
        this.mode = mode;
    }

    @Override
    public final void run() {
        callback.onResult(result, error);
    }
}
