/*
 * Times out WebView page loads. pendingLoads counts page starts that have not yet finished. The
 * first start posts a TimeoutRunnable after timeoutMillis, and the finish that brings the count
 * back to zero removes it. onPageTimeout therefore fires only when the whole chain of loads
 * outlasts the timeout.
 */
package app.main.support;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class TimeoutWebViewClient extends WebViewClient {

    public final long timeoutMillis;
    /**
     * The no-argument constructor binds the handler to the Looper of the thread that constructs
     * this client, so the timeout runs on that thread.
     */
    public final Handler handler = new Handler();

    public int pendingLoads;
    /**
     * Holds only the most recently posted task, which is the one onRootPageFinished removes.
     */
    public Runnable timeoutTask;

    public TimeoutWebViewClient(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    private void onRootPageStarted(WebView view, String url) {
        // A timeout of zero or less disables the timer.
        if(timeoutMillis > 0) {
            timeoutTask = new TimeoutRunnable(this, view, url);
            handler.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    private void onRootPageFinished(WebView view, String url) {
        handler.removeCallbacks(timeoutTask);
    }

    protected abstract void onPageTimeout(WebView view, String url);

    @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Post-increment means only the start that finds the count at 0 arms the timer.
            // Example: start A gives 1 and arms it, a redirect start gives 2, and two finishes
            // give 1, then 0, which removes the timer.
            if(pendingLoads++ == 0 )
                onRootPageStarted(view, url);
            Log.d("TimeoutWebViewClient", "onPageStarted()");
        }

    @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Pre-decrement: the timer is removed when the count falls back to 0. The finish that
            // follows an error, after the count was reset, also removes it and keeps the count at 0.
            if(--pendingLoads <= 0 ) {
                pendingLoads = 0;
                onRootPageFinished(view, url);
            }
            Log.d("TimeoutWebViewClient", "onPageFinished()");
        }

    @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Resets the count so the next start arms a fresh timer; the timer already posted is
            // not removed here.
            pendingLoads = 0;
            String val = null;
            // Known codes are mapped to names only for the log; unlisted codes log nothing.
            switch(errorCode) {
                case ERROR_AUTHENTICATION:
                    val = "ERROR_AUTHENTICATION";
                    break;
                case ERROR_FILE:
                    val = "ERROR_FILE";
                    break;
                case ERROR_FAILED_SSL_HANDSHAKE:
                    val = "ERROR_FAILED_SSL_HANDSHAKE";
                    break;
                case ERROR_HOST_LOOKUP:
                    val = "ERROR_HOST_LOOKUP";
                    break;
                case ERROR_BAD_URL:
                    val = "ERROR_BAD_URL";
                    break;
                case ERROR_CONNECT:
                    val = "ERROR_CONNECT";
                    break;
                case ERROR_FILE_NOT_FOUND:
                    val = "ERROR_FILE_NOT_FOUND";
                    break;
                case ERROR_IO:
                    val = "ERROR_IO";
                    break;
                case ERROR_PROXY_AUTHENTICATION:
                    val = "ERROR_PROXY_AUTHENTICATION";
                    break;
                case ERROR_REDIRECT_LOOP:
                    val = "ERROR_REDIRECT_LOOP";
                    break;
                case ERROR_TIMEOUT:
                    val = "ERROR_TIMEOUT";
                    break;
                case ERROR_TOO_MANY_REQUESTS:
                    val = "ERROR_TOO_MANY_REQUESTS";
                    break;
                case ERROR_UNKNOWN:
                    val = "ERROR_UNKNOWN";
                    break;
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    val = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                    break;
                case ERROR_UNSUPPORTED_SCHEME:
                    val = "ERROR_UNSUPPORTED_SCHEME";
                    break;
            }
            if (val != null)
                    Log.d("TimeoutWebViewClient", val);
        }

    @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("TimeoutWebViewClient", "shouldOverrideUrlLoading()");
            // Every URL is loaded into this same view and true is returned, so each navigation
            // stays in the WebView and goes through the start and finish counting.
            view.loadUrl(url);
            return true;
        }
}
