package net.bradalin.android.foundation.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewUtils {
    private WebViewUtils() {
    }

    /**
     * Drops the "; wv" mark from the WebView's user agent, so that sign-in pages that refuse
     * embedded browsers take it as the system browser.
     */
    public static void fixUserAgent(WebView webView) {
        WebSettings settings = webView.getSettings();
        String userAgent = settings.getUserAgentString();

        if (userAgent != null) {
            settings.setUserAgentString(userAgent.replace("; wv", ""));
        }
    }
}
