/*
 * Runs device registration against a local RegistrationServer whose URL is stored as
 * MOBILE_UPDATE_SSAID_URL before the activity starts. Posts go out on background tasks. Each check
 * therefore waits with Host.idleUntil until the server records the device under its SSAID, or
 * until a toast appears.
 */
package com.melnorix.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.main.support.AppUtil;
import app.main.support.SsaidUpdateTask;
import app.main.support.UpdateCallback;
import app.main.support.TokenRegistrationListener;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.InstanceIdResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import registration.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	RegistrationServer server;
	MainActivity activity;
	String ssaid;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and server.url() reports it.
		server = new RegistrationServer(0, "target/stub.p12", "changeit");
		Context app = RuntimeEnvironment.getApplication();
		AppUtil.savePreference("MOBILE_UPDATE_SSAID_URL", server.url(), app);
		// The permission and a ready SIM make the posted phone_no 01012345678.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(phone).setLine1Number("+821012345678");
		activity = Host.start();
		// String.valueOf turns a null ANDROID_ID into the text null rather than leaving it null.
		ssaid = String.valueOf(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	@After
	public void stop() {
		server.stop();
	}

	Map<String, String> registered() throws InterruptedException {
		// Waits up to about 15 s and returns null if the device never appears.
		Host.idleUntil(() -> server.devices.containsKey(ssaid));
		return server.devices.get(ssaid);
	}

	@Test
	public void sendTokenToServerPostsDeviceData() throws Exception {
		((MainActivity.JavascriptBridge) shadowOf(activity.webView).getJavascriptInterface("androidBridge")).call_SendTokenToServer();
		// The page is answered at once with the token, here the text null, without waiting for the
		// POST.
		assertEquals("javascript:callBack_SendTokenToServer('null');", Host.lastUrl(activity));
		Map<String, String> device = registered();
		assertEquals("01012345678", device.get("phone_no"));
		assertEquals(AppUtil.getIpAddress(true), device.get("ip_address"));
		assertEquals(AppUtil.getDeviceInfo(), device.get("device_info"));
		assertEquals("null", device.get("fcm_token"));
	}

	@Test
	public void grantedPermissionsSendTheToken() throws Exception {
		// Five results, all 0 (granted), start the token send.
		activity.onRequestPermissionsResult(1, activity.requiredPermissions,
				new int[] {0, 0, 0, 0, PackageManager.PERMISSION_GRANTED});
		assertEquals("01012345678", registered().get("phone_no"));
	}

	@Test
	public void tokenListenerRegistersOnlyOnSuccess() throws Exception {
		TokenRegistrationListener listener = new TokenRegistrationListener(activity);
		// A failed token task posts nothing, and the short sleep and idle give any stray post time
		// to arrive.
		listener.onComplete(Tasks.forException(new Exception("no service")));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.devices.isEmpty());

		listener.onComplete(Tasks.forResult(new InstanceIdResult() {
			public String getId() { return "id-1"; }
			public String getToken() { return "token-1"; }
		}));
		assertEquals("token-1", registered().get("fcm_token"));
	}

	@Test
	public void taskHandsTheAnswerToItsCallbackAndNeedsNone() throws Exception {
		List<Object> answers = new ArrayList<>();
		new SsaidUpdateTask(new UpdateCallback() {
			public void onSuccess(Object result) { answers.add(result); }
			public void onFail(Exception e, Object result) { answers.add(e); }
		}).execute(new String[] {server.url(), "ssaid=s1&fcm_token=t1"});
		// A null callback is allowed, and the post still reaches the server.
		SsaidUpdateTask silent = new SsaidUpdateTask(null);
		silent.execute(new String[] {server.url(), "ssaid=s2"});
		Host.idleUntil(() -> answers.size() == 1 && silent.getStatus() == AsyncTask.Status.FINISHED);
		// onSuccess receives the server's reply text.
		assertEquals("registered s1 " + server.devices.get("s1"), answers.get(0));
		assertTrue(server.devices.containsKey("s2"));
	}

	@Test
	public void failedPostShowsItsToast() throws Exception {
		// A wrong path gets a failing answer from the server, which shows the re-registration
		// toast.
		AppUtil.savePreference("MOBILE_UPDATE_SSAID_URL", server.url().replace(RegistrationServer.PATH, "/other"), activity);
		AppUtil.sendTokenToServer("t", activity);
		String other = "FCM 등록이 필요합니다. 앱을 다시 실행해 주세요.";
		Host.idleUntil(() -> other.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(other, ShadowToast.getTextOfLatestToast());

		// This socket has a backlog of 1 and never accepts. The connection queues but no reply
		// comes, so the post times out and the connection-check toast shows.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			AppUtil.savePreference("MOBILE_UPDATE_SSAID_URL", "https://localhost:" + silent.getLocalPort() + "/r.do", activity);
			AppUtil.sendTokenToServer("t", activity);
			String timeout = "통신상태를 확인해 주세요.";
			Host.idleUntil(() -> timeout.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(timeout, ShadowToast.getTextOfLatestToast());
		}
	}
}
