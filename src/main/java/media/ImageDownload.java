/*
 * Downloads an image (a host-relative path or an https URL) and saves it as PNG to the target
 * file, then hands the file, or null when the download failed, to the callback on the main thread.
 */
package media;

import android.graphics.Bitmap;

import app.bridge.ResultCallback;
import app.bridge.NetUtil;

import dispatch.ResultTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageDownload implements Runnable {
    public final String url;
    public final File target;
    public final ResultCallback callback;
    public final int mode;

    public ImageDownload(String url, File target, ResultCallback callback, int mode) {
        this.url = url;
        this.target = target;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public final void run() {
        Bitmap bitmap = NetUtil.fetchBitmap(url);
        File saved = null;
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                saved = target;
            } catch (IOException ignored) {
            }
        }
        NetUtil.MAIN_HANDLER.post(new ResultTask(callback, saved, null, mode));
    }
}
