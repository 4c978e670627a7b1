/*
 * Timeout client bound to an activity: when the base class reports that a page load outran its
 * timeout, it stops the load and shows a long toast on that activity.
 */
package app.main.support;

import android.webkit.WebView;
import android.widget.Toast;

import com.melnorix.mobile2.MainActivity;

public class ActivityTimeoutClient extends TimeoutWebViewClient {

    public final MainActivity activity;

    public ActivityTimeoutClient(MainActivity activity, long timeoutMillis) {
        super(timeoutMillis);
        this.activity = activity;
    }

    @Override
    protected void onPageTimeout(WebView view, String url) {
        view.stopLoading();
        Toast.makeText(activity, "Timeout occurred", Toast.LENGTH_LONG).show();
    }
}
