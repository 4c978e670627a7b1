/*
 * Chrome client for MainActivity's WebView that keeps the activity it was built with and adds no
 * overrides of its own.
 */
package app.main.support;

import android.webkit.WebChromeClient;

import com.melnorix.mobile2.MainActivity;

/**
 * The WebView's chrome client: with it set, the page's alert and confirm dialogs are shown.
 */
public class MainChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }
}
