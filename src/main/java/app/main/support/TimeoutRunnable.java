/*
 * Delayed task posted by TimeoutWebViewClient when a load chain starts. Unless it is removed
 * first, it calls the client's onPageTimeout with the saved view and URL.
 */
package app.main.support;

import android.util.Log;
import android.webkit.WebView;

public class TimeoutRunnable implements Runnable {
    
    public final TimeoutWebViewClient client;
    public final WebView webView;
    public final String url;

    public TimeoutRunnable(TimeoutWebViewClient client, WebView webView, String url) {
        this.client = client;
        this.webView = webView;
        this.url = url;
    }

    @Override
    public void run() {
        Log.d("TimeoutWebViewClient", "onRootPageStarted()");
        client.onPageTimeout(webView, url);
    }
    
}
