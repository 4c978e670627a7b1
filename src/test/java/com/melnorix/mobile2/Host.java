/*
 * Starts MainActivity the way a device would, with Firebase initialised first. It also offers
 * helpers to read the WebView's last URL, to wait on background work, and to record loads and
 * stops made on a WebView.
 */
package com.melnorix.mobile2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in a test: Firebase's init provider is created before the activity starts, as a
 * device does, and the page's side of the bridge is read back from the WebView.
 */
final class Host {

	static MainActivity start() {
		// Clears Firebase instances left by an earlier start, so the provider can initialise a
		// fresh default app.
		FirebaseApp.clearInstancesForTest();
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melnorix.mobile2.firebaseinitprovider");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String lastUrl(MainActivity activity) {
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	/** Runs the main looper until done, for at most about 15 s of background work. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 300 rounds of 50 ms set the limit. On timeout it returns quietly, so callers make their
		// assertions afterwards.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** A WebView that keeps every URL loaded into it, and whether its load was stopped. */
	static class RecordingWebView extends WebView {
		final List<String> urls = new ArrayList<>();
		boolean stopped;

		RecordingWebView(Context context) {
			super(context);
		}

		@Override
		public void loadUrl(String url) {
			// Records the URL first, then loads it as usual.
			urls.add(url);
			super.loadUrl(url);
		}

		@Override
		public void stopLoading() {
			// Only records the call, skipping the real stop, so the flag can be read later.
			stopped = true;
		}
	}
}
