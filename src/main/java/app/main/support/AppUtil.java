/*
 * Static Android helpers for device identifiers, FCM token registration, string normalizing,
 * bitmap orientation, default shared preferences and toasts. sendTokenToServer is the main path:
 * it reads the ANDROID_ID, then calls getPhoneNumber, getIpAddress and getDeviceInfo and joins the
 * results into a form body. It hands that body and the server URL to SsaidUpdateTask, whose
 * callback reports failures through showToast. appContext is shared static state that
 * getDeviceInfo and showToast read, so it must be assigned before either runs.
 */
package app.main.support;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class AppUtil {
  
  /**
   * Must be set before showToast is used; when it is null, getDeviceInfo catches the failure and
   * sends an empty VERSION_CODE.
   */
  public static Context appContext;
  public static String lastMenuId = "";
  public static String fetchFcmToken() {
    // current FCM token, refreshed in the background when needed
    return FirebaseInstanceId.getInstance().getToken();
  }

  public static void sendTokenToServer(String fcmToken, Context context) {
    Log.d("Util", "sendTokenToServer()");
    final String ssaid = 
    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    final String phoneNo = getPhoneNumber(context);
    final String ipAddress = getIpAddress(true);
    final String deviceInfo = getDeviceInfo();
    String postData = "";
    // The dummy pair 1=1 lets every real field be appended with a leading &, giving
    // 1=1&ssaid=…&fcm_token=…&device_info=….
    postData += "1=1";
    postData += "&ssaid=" + ssaid;
    postData += "&fcm_token=" + fcmToken;
    postData += "&phone_no=" + phoneNo;
    postData += "&ip_address=" + ipAddress;
    postData += "&device_info=" + deviceInfo;

    // Runs on the UI thread after the POST: success is ignored, and a failure is printed and shown
    // as a long toast, with one message for a socket timeout and another for any other error.
    SsaidUpdateTask task = new SsaidUpdateTask(new UpdateCallback() {
      @Override
      public void onSuccess(Object result) {
      }

      @Override
      public void onFail(Exception e, Object result) {
        e.printStackTrace();
        showToast(e instanceof SocketTimeoutException
                ? "\ud1b5\uc2e0\uc0c1\ud0dc\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694."
                : "FCM \ub4f1\ub85d\uc774 \ud544\uc694\ud569\ub2c8\ub2e4. \uc571\uc744 \ub2e4\uc2dc \uc2e4\ud589\ud574 \uc8fc\uc138\uc694.");
      }
    });

    // The endpoint is read from the default shared preferences under MOBILE_UPDATE_SSAID_URL,
    // falling back to the built-in URL when that key is absent.
    String serverUrl =
            PreferenceManager.getDefaultSharedPreferences(context).getString("MOBILE_UPDATE_SSAID_URL", "https://server.example/app/com/util/mobile_update_ssaid.do");

    // The task reads the URL first and the body second, and this call returns before the request
    // completes.
    task.execute(new String[] {serverUrl, postData});
  }

  /**
   * Returns an empty string when there is no telephony service, the SIM state is one of the listed
   * unusable ones, or READ_PHONE_STATE is not granted. An exception from the telephony calls is
   * logged and also yields an empty string.
   */
  public static String getPhoneNumber(Context context) {
    
    String phoneNumber = "";
    TelephonyManager telephonyManager = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);
    try {
      if (telephonyManager != null) {
        int state = telephonyManager.getSimState();
        switch(state) {
          case TelephonyManager.SIM_STATE_ABSENT:
          case TelephonyManager.SIM_STATE_CARD_IO_ERROR:
          case TelephonyManager.SIM_STATE_PERM_DISABLED:
          case TelephonyManager.SIM_STATE_CARD_RESTRICTED:
          case TelephonyManager.SIM_STATE_UNKNOWN:
            break;
          default:
          {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
              Log.d("Util", "NO_PERMISSIONS_2");
              return "";
            }
            phoneNumber = telephonyManager.getLine1Number();
            // A null line number becomes empty; otherwise each +82 is replaced by 0, so +82
            // followed by digits d becomes 0 followed by d.
            phoneNumber = phoneNumber == null ? "" : phoneNumber.replace("+82", "0");

          }
        }            
      }
    } catch(Exception e) {
      Log.d("Util", e.toString());
    }
    return phoneNumber;
  }

  /**
   * Builds a comma-separated KEY:value list, e.g. BRAND:x,MODEL:y,…,VERSION_CODE:n. The version
   * code stays empty when the package lookup throws.
   */
  public static String getDeviceInfo() {
    String deviceInfo = "";
    deviceInfo += "BRAND:" + Build.BRAND;
    deviceInfo += ",MODEL:" + Build.MODEL;
    deviceInfo += ",CPU_ABI:" + Build.CPU_ABI;
    deviceInfo += ",DEVICE:" + Build.DEVICE;
    deviceInfo += ",BOARD:" + Build.BOARD;
    deviceInfo += ",DISPLAY:" + Build.DISPLAY;
    deviceInfo += ",FINGERPRINT:" + Build.FINGERPRINT;
    deviceInfo += ",HOST:" + Build.HOST;
    deviceInfo += ",ID:" + Build.ID;
    deviceInfo += ",MANUFACTURER:" + Build.MANUFACTURER;
    deviceInfo += ",PRODUCT:" + Build.PRODUCT;
    deviceInfo += ",TAGS:" + Build.TAGS;
    deviceInfo += ",TYPE:" + Build.TYPE;
    deviceInfo += ",USER:" + Build.USER;
    deviceInfo += ",VERSION.RELEASE:" + Build.VERSION.RELEASE;
    deviceInfo += ",VERSION.SDK_INT:" + Build.VERSION.SDK_INT;
    String versionCode = "";
    try {
      PackageManager pm = appContext.getPackageManager();
      versionCode = Integer.toString(pm.getPackageInfo(appContext.getPackageName(), 0).versionCode);
    } catch(Exception e) {
      e.printStackTrace();
    }
    deviceInfo += ",VERSION_CODE:" + versionCode;
    return deviceInfo;
  }

  /**
  * Get IP address from first non-localhost interface
  * @param useIPv4  true=return ipv4, false=return ipv6
  * @return  address or empty string
  */
  public static String getIpAddress(boolean useIPv4) {
    try {
      List<NetworkInterface> interfaces = 
              Collections.list(NetworkInterface.getNetworkInterfaces());
      // Interfaces and their addresses are scanned in enumeration order. The first non-loopback
      // address of the requested family is returned, and addresses of the other family are
      // skipped.
      for (NetworkInterface intf : interfaces) {
        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
        for (InetAddress addr : addrs) {
          if (!addr.isLoopbackAddress()) {
            String sAddr = addr.getHostAddress().toUpperCase();
            boolean isIPv4 = sAddr.indexOf(':') < 0;
            if (useIPv4) {
              if (isIPv4) 
                return sAddr;
            } else {
              if (!isIPv4) {
                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                return delim<0 ? sAddr : sAddr.substring(0, delim);
              }
            }
          }
        }
      }
    } catch (Exception ex) { } // exceptions are ignored
    return "";
  }

  // Wifi 정보 가져오기
  // WIFI_IP_ADDRESS, WIFI_GATEWAY_ADDRESS, WIFI_SERVER_ADDRESS
  public static String getWifiAddress(Context context, String strType) {
    String strReturn = "";
    if (ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
      Log.d("Util", "NO_PERMISSIONS_1");
      return "";
    }
    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    int nAddr = 0;
    // Any strType other than the two DHCP names falls back to the connection's own IP address, the
    // same as WIFI_IP_ADDRESS.
    if ("WIFI_IP_ADDRESS".equals(strType)) {
      nAddr = wm.getConnectionInfo().getIpAddress();
    } else if ("WIFI_GATEWAY_ADDRESS".equals(strType)) {
      nAddr = wm.getDhcpInfo().gateway;
    } else if ("WIFI_SERVER_ADDRESS".equals(strType)) {
      nAddr = wm.getDhcpInfo().serverAddress;
    } else {
      nAddr = wm.getConnectionInfo().getIpAddress();
    }
    // On a little-endian device the bytes are reversed, so the big-endian array from
    // BigInteger.toByteArray puts the int's lowest byte first.
    byte[] bAddr = BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(nAddr) : nAddr).toByteArray();

    try {
      strReturn = InetAddress.getByAddress(bAddr).getHostAddress();
    } catch (UnknownHostException e) {
      Log.e("WIFIIP", "Unable to get host address.");
    }
    return strReturn;
  }
  
  public static String trimOrEmpty(Object str) {
    return trimOrDefault(str, "");
  }
      
  /**
   * Returns def for null, for text that is empty after trimming, or for the literal NULL, null or
   * undefined; otherwise it returns the trimmed text. Example: "  null " gives def, and " a b "
   * gives "a b".
   */
  public static String trimOrDefault(Object str, String def) {
    
    try {
      if (str == null) 
        return def;

      String r = str.toString();
      // \p{Z} matches Unicode separators such as the ordinary and no-break spaces. Tabs and line
      // breaks are control characters, not category Z, so they stay.
      r = r.replaceAll("(^\\p{Z}+|\\p{Z}+$)", ""); // trim all spaces
      if ("".equals(r) || "NULL".equals(r) || "null".equals(r) || "undefined".equals(r))
        return def;

      return r;
    } catch (Exception e) {
    
    return def;
    }
  }
  
  /**
   * degrees is matched against EXIF orientation codes, not angles. The normal code and any unknown
   * value return the input itself; every other code builds a rotate and/or mirror matrix.
   */
  public static Bitmap rotateBitmap(Bitmap original, int degrees) {
    
    Matrix matrix = new Matrix();
    
    switch(degrees) {
      case ExifInterface.ORIENTATION_NORMAL:
        return original;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        matrix.setScale(-1, 1);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        matrix.setRotate(180);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        {
          // Rotating 180 degrees and then mirroring horizontally leaves a vertical flip: (x,y)
          // becomes (-x,-y), then (x,-y).
          matrix.setRotate(180);
          matrix.postScale(-1, 1);
          break;
        }
      case ExifInterface.ORIENTATION_TRANSPOSE:
        {
          matrix.setRotate(90);
          matrix.postScale(-1, 1);
          break;
        }
      case ExifInterface.ORIENTATION_ROTATE_90:
        matrix.setRotate(90);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        {
          matrix.setRotate(-90);
          matrix.postScale(-1, 1);
          break;
        }
      case ExifInterface.ORIENTATION_ROTATE_270:
        {
          matrix.setRotate(-90);
          break;
        }
      default:
        return original;
    }
    
    try {
      // On success the source bitmap is recycled, so callers must use only the returned one. On
      // OutOfMemoryError the method returns null and leaves the source unrecycled.
      Bitmap bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
      original.recycle();
      return bitmap;
    } catch(OutOfMemoryError e) {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * Commits synchronously. Only String, Boolean and Integer values are written; any other type
   * commits with no change.
   */
  public static void savePreference(String key, Object value, Context context) {
    SharedPreferences.Editor editor = 
            PreferenceManager.getDefaultSharedPreferences(context).edit();
    if (value instanceof String) {
      editor.putString(key, (String) value);
    } else if (value instanceof Boolean) {
      editor.putBoolean(key, (Boolean) value);
    } else if (value instanceof Integer) {
      editor.putInt(key, (Integer) value);
    } else if (value instanceof String[]) {
      
    }
    editor.commit();
  }
  
  public static void showToast(String message) {
    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
  }

}
