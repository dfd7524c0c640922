/*
 * Turns off WebView's automatic darkening of web content for the given settings.
 */
package app.bridge;

import android.webkit.WebSettings;

public abstract class WebViewDarkModeHelper {
    public static void disableAlgorithmicDarkening(WebSettings settings) {
        settings.setAlgorithmicDarkeningAllowed(false);
    }
}
