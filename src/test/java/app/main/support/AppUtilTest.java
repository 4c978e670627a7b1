/*
 * Checks AppUtil's static helpers under Robolectric. They cover trimming strings with a default,
 * turning bitmaps by EXIF code and saving typed preferences. They also cover phone, Wi-Fi and
 * device lookups, which depend on granted permissions and on the static appContext.
 */
package app.main.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode keeps real pixel data, so getPixel reads back the actual colours after
 * setPixel and after a turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUtilTest {

	Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void trimOrDefaultRules() {
		// Null, empty, blank with ideographic or no-break spaces, either case of null, and a
		// spaced undefined all count as empty.
		for (Object empty : new Object[] {null, "", "\u3000 \u00a0", "NULL", "null", " undefined "}) {
			assertEquals("def", AppUtil.trimOrDefault(empty, "def"));
		}
		assertEquals("a b", AppUtil.trimOrDefault("\u3000 a b\u00a0", "def"));
		// Only ordinary spaces are stripped here and the tab and newline survive, so this trim is
		// not String.trim.
		assertEquals("\tx\n", AppUtil.trimOrDefault(" \tx\n ", "def"));
		// A non-string value is turned into its text form.
		assertEquals("12", AppUtil.trimOrDefault(12, "def"));
	}

	/** A 4 x 2 bitmap with its top-left pixel red. */
	static Bitmap marked() {
		Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.RED);
		return bitmap;
	}

	@Test
	public void rotateBitmapFollowsExifCodes() {
		Bitmap original = marked();
		// Normal orientation and an unknown code return the very same bitmap object rather than a
		// new one.
		assertSame(original, AppUtil.rotateBitmap(original, ExifInterface.ORIENTATION_NORMAL));
		assertSame(original, AppUtil.rotateBitmap(original, 99));

		// Each row holds an EXIF orientation code and the x, y where the red top-left pixel must
		// land. For example, ROTATE_90 turns the 4 x 2 bitmap into 2 x 4 and carries the corner to
		// (1, 0).
		int[][] redAt = {
			{ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 3, 0}, {ExifInterface.ORIENTATION_ROTATE_180, 3, 1},
			{ExifInterface.ORIENTATION_FLIP_VERTICAL, 0, 1}, {ExifInterface.ORIENTATION_ROTATE_90, 1, 0},
			{ExifInterface.ORIENTATION_ROTATE_270, 0, 3}, {ExifInterface.ORIENTATION_TRANSPOSE, 0, 0},
			{ExifInterface.ORIENTATION_TRANSVERSE, 1, 3},
		};
		for (int[] each : redAt) {
			original = marked();
			Bitmap turned = AppUtil.rotateBitmap(original, each[0]);
			// On a real change the input bitmap is recycled, so a caller can't keep drawing from
			// it.
			assertTrue(original.isRecycled());
			// Codes 5 to 8 (transpose, rotate 90, transverse, rotate 270) swap the sides and give
			// width 2, while codes 2 to 4 keep width 4.
			boolean quarterTurn = each[0] >= ExifInterface.ORIENTATION_TRANSPOSE;
			assertEquals(quarterTurn ? 2 : 4, turned.getWidth());
			assertEquals("code " + each[0], Color.RED, turned.getPixel(each[1], each[2]));
		}
	}

	@Test
	public void savePreferenceStoresStringsBooleansAndIntegersOnly() {
		AppUtil.savePreference("s", "text", context);
		AppUtil.savePreference("b", true, context);
		AppUtil.savePreference("i", 7, context);
		// A Long is dropped rather than stored, so only String, Boolean and Integer values reach
		// the preferences.
		AppUtil.savePreference("l", 7L, context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertEquals("text", prefs.getString("s", null));
		assertTrue(prefs.getBoolean("b", false));
		assertEquals(7, prefs.getInt("i", 0));
		assertFalse(prefs.contains("l"));
	}

	@Test
	public void phoneNumberNeedsPermissionAndUsableSim() {
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(phone).setLine1Number("+821012345678");
		// Without READ_PHONE_STATE the number is empty, even with a ready SIM.
		assertEquals("", AppUtil.getPhoneNumber(context));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		// With the permission, the +82 prefix becomes a leading 0, so +821012345678 gives
		// 01012345678.
		assertEquals("01012345678", AppUtil.getPhoneNumber(context));
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals("", AppUtil.getPhoneNumber(context));
	}

	@Test
	public void wifiAddressesByType() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo holds the address low byte first: 0x0101A8C0 reads as C0, A8, 01, 01, that is
		// 192.168.1.1.
		dhcp.gateway = 0x0101A8C0;
		dhcp.serverAddress = 0x0201A8C0;
		shadowOf(wifi).setDhcpInfo(dhcp);
		// Without ACCESS_WIFI_STATE the gateway answers empty.
		assertEquals("", AppUtil.getWifiAddress(context, "WIFI_GATEWAY_ADDRESS"));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_WIFI_STATE");
		assertEquals("192.168.1.1", AppUtil.getWifiAddress(context, "WIFI_GATEWAY_ADDRESS"));
		assertEquals("192.168.1.2", AppUtil.getWifiAddress(context, "WIFI_SERVER_ADDRESS"));
		assertEquals("", AppUtil.getWifiAddress(context, "WIFI_IP_ADDRESS"));
	}

	@Test
	public void deviceInfoHasVersionCodeOnlyWithAppContext() {
		// appContext is static and shared between calls. While it is null, the version code part
		// stays empty, and it is set again below.
		AppUtil.appContext = null;
		String withoutContext = AppUtil.getDeviceInfo();
		assertTrue(withoutContext.startsWith("BRAND:" + android.os.Build.BRAND + ",MODEL:"));
		// The fields run from BRAND and MODEL to VERSION.SDK_INT and VERSION_CODE, joined by
		// commas with a colon after each name.
		assertTrue(withoutContext.endsWith(",VERSION.SDK_INT:35,VERSION_CODE:"));
		AppUtil.appContext = context;
		assertTrue(AppUtil.getDeviceInfo().endsWith(",VERSION_CODE:1"));
	}
}
