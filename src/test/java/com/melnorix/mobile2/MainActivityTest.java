/*
 * Drives MainActivity through the JavaScript bridge the page sees as androidBridge. Each check
 * looks at what a call loads into the WebView, which dialogs, toasts and intents it raises, and
 * how preferences, the back key and the page-load timeout behave. Results reach the page as
 * javascript: URLs, so most checks read the WebView's last loaded URL.
 */
package com.melnorix.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebViewClient;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.main.support.ActivityTimeoutClient;
import app.main.support.MainChromeClient;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity activity;
	MainActivity.JavascriptBridge page;
	SharedPreferences prefs;

	@Before
	public void start() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		activity = Host.start();
		// The bridge object is registered on the WebView under androidBridge and is called
		// directly here, as the page would call it.
		page = (MainActivity.JavascriptBridge) shadowOf(activity.webView).getJavascriptInterface("androidBridge");
	}

	/**
	 * Clicks a button of the newest dialog, then runs the main looper so that work posted by the
	 * click, such as a callback URL load, is done before the caller asserts.
	 */
	static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startLoadsMainUrlWithBridge() {
		// With no MAIN_URL stored, the activity opens the built-in main URL.
		assertEquals("https://app.example", Host.lastUrl(activity));
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
		assertTrue(activity.webView.getSettings().getUserAgentString().endsWith("_PORTAL_MOBILEAPP"));
		assertTrue(page != null);
		assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof ActivityTimeoutClient);
		assertTrue(shadowOf(activity.webView).getWebChromeClient() instanceof MainChromeClient);
		// Permissions are requested once at start with request code 1, and the permission-result
		// checks answer with that code.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Arrays.asList(activity.requiredPermissions),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void startLoadsStoredMainUrl() {
		// commit rather than apply, so the value is written before the new activity reads it.
		prefs.edit().putString("MAIN_URL", "https://stored.example").commit();
		assertEquals("https://stored.example", Host.lastUrl(Host.start()));
	}

	@Test
	public void messagesShowToastAlertAndConfirm() {
		page.call_Message("TOAST", "hello", "e1");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		page.call_Message("ALERT", "careful", "e2");
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("careful", shadowOf(alert).getMessage().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(alert.isShowing());

		// The quote in the event id comes back escaped as \' so the javascript: string literal
		// stays intact.
		page.call_Message("CONFIRM", "sure?", "e'3");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:callBack_CallMessage('YES','CONFIRM','e\\'3')", Host.lastUrl(activity));

		page.call_Message("CONFIRM", "sure?", "e4");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:callBack_CallMessage('NO','CONFIRM','e4')", Host.lastUrl(activity));

		int shown = ShadowDialog.getShownDialogs().size();
		// An unknown message type shows no dialog or toast and loads nothing, so the dialog count,
		// last toast and last URL all stay as before.
		page.call_Message("OTHER", "ignored", "e5");
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:callBack_CallMessage('NO','CONFIRM','e4')", Host.lastUrl(activity));
	}

	@Test
	public void scannerOpensAndAnswersWithItsValues() {
		// Both extra values come back unchanged, escaped, as the second and third arguments of the
		// callback.
		page.call_BarcodeScanner("v'1", "v2");
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertFalse(scan.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true));
		assertEquals("바코드를 인식하여 주세요.", scan.getStringExtra("PROMPT_MESSAGE"));

		shadowOf(activity).receiveResult(scan, MainActivity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "it's 42\n%27"));
		assertEquals("javascript:callBack_BarcodeScanner('it\\'s 42\\n\\u002527','v\\'1','v2')", Host.lastUrl(activity));
	}

	@Test
	public void settingsScreenEditsTheUrls() {
		page.call_SettingsFragment();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
				settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Opening the settings screen writes no default for MAIN_URL, and each setText below is
		// stored at once.
		assertFalse(prefs.contains("MAIN_URL"));
		((EditTextPreference) screen.findPreference("MAIN_URL")).setText("https://edited.example");
		((EditTextPreference) screen.findPreference("MOBILE_UPDATE_SSAID_URL")).setText("https://edited.example/r.do");
		assertEquals("https://edited.example", prefs.getString("MAIN_URL", null));
		assertEquals("https://edited.example/r.do", prefs.getString("MOBILE_UPDATE_SSAID_URL", null));
	}

	@Test
	public void androidInfoAnswersEachType() {
		String ssaid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Each pair is an info type and its expected answer. PHONE_NO and WIFI_IP_ADDRESS are
		// empty because no permission was granted here, FCM_TOKEN is the text null, and an unknown
		// type answers empty.
		String[][] expected = {
			{"SSAID", String.valueOf(ssaid)}, {"VERSION_CODE", "1"}, {"VERSION_NAME", "1.0"},
			{"VERSION_SDK_INT", "35"}, {"ANDROID_VERSION", "Android SDK:35:" + android.os.Build.VERSION.RELEASE},
			{"VERSION_RELEASE", android.os.Build.VERSION.RELEASE}, {"PHONE_NO", ""}, {"WIFI_IP_ADDRESS", ""},
			{"FCM_TOKEN", "null"}, {"UNKNOWN", ""},
		};
		for (String[] each : expected) {
			page.call_GetAndroidINFO(each[0], "e'v");
			assertEquals("javascript:callBack_GetAndroidINFO('" + each[1] + "','" + each[0] + "','e\\'v')", Host.lastUrl(activity));
		}
		page.call_GetAndroidINFO("DEVICE_INFO", "ev");
		// DEVICE_INFO depends on the device, so only its two ends are checked.
		assertTrue(Host.lastUrl(activity).startsWith("javascript:callBack_GetAndroidINFO('BRAND:"));
		assertTrue(Host.lastUrl(activity).endsWith(",VERSION_CODE:1','DEVICE_INFO','ev')"));
	}

	@Test
	public void logoutOnDestroyAndMainMenu() {
		page.call_goMainMenu();
		assertEquals("javascript:call_goMainMenu()", Host.lastUrl(activity));
		// A second activity is destroyed so the first stays alive, and destroying it loads the
		// logout call into its own WebView.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause().stop().destroy();
		assertEquals("javascript:callBack_Logout()", Host.lastUrl(controller.get()));
	}

	@Test
	public void finishClosesTheActivity() {
		page.call_Finish();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void changeRunModeStoresAndResetsUrls() {
		page.call_ChangeRunMode("TEST", "https://test.example", "https://test.example/r.do");
		assertEquals("https://test.example", prefs.getString("MAIN_URL", null));
		assertEquals("https://test.example/r.do", prefs.getString("MOBILE_UPDATE_SSAID_URL", null));
		// REAL ignores its URL arguments and restores the built-in main and update URLs.
		page.call_ChangeRunMode("REAL", "ignored", "ignored");
		assertEquals("https://app.example", prefs.getString("MAIN_URL", null));
		assertEquals("https://app.example/com/util/mobile_update_ssaid.do", prefs.getString("MOBILE_UPDATE_SSAID_URL", null));

		// Once the WebView shows a page off the current main URL, a TEST switch leaves MAIN_URL as
		// it was.
		activity.webView.loadUrl("https://other.example/page");
		page.call_ChangeRunMode("TEST", "https://other.example", "https://other.example/r.do");
		assertEquals("https://app.example", prefs.getString("MAIN_URL", null));
	}

	@Test
	public void browserOpensMainUrlOrGivenUrl() {
		// With no argument the browser opens the main URL; with one, it opens that URL.
		page.call_Browser();
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, main.getAction());
		assertEquals(Uri.parse("https://app.example"), main.getData());
		page.call_Browser("https://other.example/x");
		assertEquals(Uri.parse("https://other.example/x"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void backKeyGoesToMainMenuThenAsksToQuit() {
		// The page reports that it is on menu orders, and the first back press sends it to the
		// main menu without any dialog.
		page.callBack_WebViewMenuID("orders");
		activity.onBackPressed();
		assertEquals("javascript:call_goMainMenu()", Host.lastUrl(activity));
		assertNull(ShadowAlertDialog.getLatestDialog());

		// A second press right after, with no new menu id from the page, asks whether to quit, and
		// Cancel only closes the dialog.
		activity.onBackPressed();
		AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(quit.isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// Confirming the quit dialog finishes the activity.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyOnMainOrLoginStaysAndLaterPressStartsOver() {
		for (String menu : new String[] {"main", "LOGIN"}) {
			activity.exitHelper.lastBackPressedTime = 0; // the last press was long ago
			page.callBack_WebViewMenuID(menu);
			// On main or LOGIN a back press loads nothing and shows no dialog, so the last URL is
			// still the start page.
			activity.onBackPressed();
			assertEquals("https://app.example", Host.lastUrl(activity));
			assertNull(ShadowAlertDialog.getLatestDialog());
		}
	}

	@Test
	public void permissionRefusalShowsToast() {
		// One denied result among the answers is enough for the warning toast.
		activity.onRequestPermissionsResult(1, new String[] {"android.permission.CAMERA", "android.permission.READ_PHONE_STATE"},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertEquals("권한 승인이 필요합니다. 사용에 제한이 있습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rootPageNotFinishedIn10SecondsIsStopped() {
		ActivityTimeoutClient client = (ActivityTimeoutClient) shadowOf(activity.webView).getWebViewClient();
		Host.RecordingWebView view = new Host.RecordingWebView(activity);
		// Two pages start and only the second finishes, so one load is still pending.
		client.onPageStarted(view, "https://app.example/slow", null);
		client.onPageStarted(view, "https://app.example/frame", null);
		client.onPageFinished(view, "https://app.example/frame");
		// The stop comes exactly 10 seconds after the start: 9999 ms is not enough, and one more
		// millisecond is.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
		assertFalse(view.stopped);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(view.stopped);
		assertEquals("Timeout occurred", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void finishedPageCancelsTimeoutErrorsResetAndLinksStay() {
		ActivityTimeoutClient client = (ActivityTimeoutClient) shadowOf(activity.webView).getWebViewClient();
		Host.RecordingWebView view = new Host.RecordingWebView(activity);
		client.onPageStarted(view, "https://app.example/a", null);
		// A page that finishes cancels its timer, so after 11 s nothing is stopped and no toast
		// shows.
		client.onPageFinished(view, "https://app.example/a");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(view.stopped);
		assertEquals(0, ShadowToast.shownToastCount());

		client.onPageStarted(view, "https://app.example/b", null);
		client.onPageStarted(view, "https://app.example/c", null);
		// An error resets the pending count to 0 instead of lowering it by one, so b's unfinished
		// load is dropped too.
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://app.example/c");
		assertEquals(0, client.pendingLoads);
		client.onPageFinished(view, "https://app.example/c");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(view.stopped);
		// A fresh start arms a new 10 s timer.
		client.onPageStarted(view, "https://app.example/d", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(view.stopped);

		// Link clicks are handled in place: the client loads the URL into the same view and
		// reports it as handled.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://app.example/next"));
		assertEquals(Arrays.asList("https://app.example/next"), view.urls);
	}
}
