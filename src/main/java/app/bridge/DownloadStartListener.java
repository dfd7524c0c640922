/*
 * WebView download listener that does not download anything itself. It hands the URL to
 * openExternalLink and ignores the user agent, content disposition, MIME type and length.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.DownloadListener;

import com.evviria.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        activity.openExternalLink(Uri.parse(downloadUrl));
    }
}
