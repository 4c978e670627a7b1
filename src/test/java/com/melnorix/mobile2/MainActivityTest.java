package com.melnorix.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity activity;
	ShadowWebView web;

	@Before
	public void start() {
		FirebaseApp.clearInstancesForTest();
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melnorix.mobile2.firebaseinitprovider");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		web = shadowOf(activity.webView);
	}

	@Test
	public void startLoadsMainUrlWithBridge() {
		assertEquals("https://app.example", web.getLastLoadedUrl());
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
		assertTrue(activity.webView.getSettings().getUserAgentString().endsWith("_PORTAL_MOBILEAPP"));
		assertTrue(web.getJavascriptInterface("androidBridge") instanceof MainActivity.JavascriptBridge);
	}
}
