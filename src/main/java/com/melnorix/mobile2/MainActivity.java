/*
 * Hosts one WebView that loads the address saved as MAIN_URL in the default shared preferences,
 * and gives that page a JavascriptBridge object it reaches as androidBridge. Through the bridge
 * the page opens a barcode scanner, a camera, gallery or file chooser, dialogs, the settings
 * screen or a browser, and reads device values. Each bridge method moves its work to the UI thread
 * and replies by loading a javascript: URL that calls a named page function. Scanner and chooser
 * results arrive in onActivityResult, which turns the picked files into Base64 and passes them to
 * callBack_TakePhoto. The fields scanValue, scanExtra, photoUri, photoFile, maxPhotoCount and
 * photoMode carry state from a bridge call to its matching activity result, so each launch must
 * come before its result.
 */
package com.melnorix.mobile2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.main.support.ActivityState;
import app.main.support.ActivityTimeoutClient;
import app.main.support.AppUtil;
import app.main.support.ExitCancelListener;
import app.main.support.ExitDialogListener;
import app.main.support.MainChromeClient;
import app.main.support.TokenRegistrationListener;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

/**
 * The activity owns the WebView and the bridge for its whole life; onDestroy asks the page to log
 * out, and back presses are timed through exitHelper.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Refers to the same object as this; it lets the anonymous Runnables and the bridge reach the
	 * activity as a Context.
	 */
	public final Context context = this;
	public ActivityState exitHelper;
	public WebView webView;
	/**
	 * Created once in onCreate; the page calls it as androidBridge, and Java code also calls its
	 * callBack_ methods directly.
	 */
	public JavascriptBridge bridge;
	public ValueCallback<Uri[]> filePathCallback;
	/**
	 * Values the page passed to call_BarcodeScanner; they are sent back unchanged with the scan
	 * result and stay set until the next scan call.
	 */
	public String scanValue = "";
	public String scanExtra = "";
	
	//퍼미션 체크
	public int permissionRequestCode = 1;
	/**
	 * onCreate checks all five; if any one is missing, it requests the whole array again.
	 */
	public String[] requiredPermissions = new String[] { 
		"android.permission.INTERNET", "android.permission.CAMERA", "android.permission.READ_PHONE_STATE",
		"android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE" 
	};
	
	// 카메라촬영 관련 데이터
	public int maxPhotoCount = 10;
    /**
     * Set from the type argument of call_TakePhoto; it is sent back to the page in every
     * callBack_TakePhoto call.
     */
    public int photoMode = -1; //-1이면 갤러리 다중선택 허용
	/**
	 * The capture target, filled by launchPhotoChooser and cleared after each handled chooser
	 * result; a non-null photoFile with no returned data marks a camera shot.
	 */
	public Uri photoUri = null;  
	public File photoFile = null;  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
     
        // Sets this activity as AppUtil's static context before any AppUtil helper below is
        // called.
        AppUtil.appContext = context;
        
        //######################################################################################
        //권한 체크
        boolean hasPermissions = true;
        // The loop stops at the first missing grant; the answer to the request arrives later in
        // onRequestPermissionsResult.
        if(requiredPermissions != null) {
            for(String permission : requiredPermissions){
            	int result = ContextCompat.checkSelfPermission(this, permission);
                if(result != PackageManager.PERMISSION_GRANTED){
                    Log.d("MainActivity","Permission : " + permission + " was false");
                    hasPermissions = false;
                    break;
                }
            }
        }
        // Setup continues without waiting for the user's answer, so the page loads while the
        // permission prompt is still showing.
        if(!hasPermissions){
        	ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
        } 
        
        //######################################################################################
        //핸들러 초기화
        exitHelper = new ActivityState(this);
        
        //######################################################################################
        //웹뷰 초기화
        webView = findViewById(R.id.webView);
        // A transparent background lets the layout behind the WebView show until the page draws.
        webView.setBackgroundColor(0);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript must be on for the bridge and for every javascript: URL used as a callback.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
       
        //######################################################################################
		//스크립트 교량설정
        bridge = new JavascriptBridge();
		// Page scripts call the bridge's @JavascriptInterface methods on a WebView background
		// thread, which is why each method posts its work with runOnUiThread.
		webView.addJavascriptInterface(bridge, "androidBridge");
        
        //######################################################################################
        //응용프로그램 사용참조기표 설정
        String userAgent = webView.getSettings().getUserAgentString(); 
        // Adds a fixed suffix to the default user agent string; every request from this WebView
        // carries it.
        webView.getSettings().setUserAgentString(userAgent + "_PORTAL_MOBILEAPP");
        
        //######################################################################################
        //웹뷰 클라이언트 설정
        webView.setWebViewClient(new ActivityTimeoutClient(this, 10000L));
        
        //######################################################################################
        // 메인화면 URL 로드
        String strUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("MAIN_URL", "https://app.example");
        // call_ChangeRunMode writes MAIN_URL, so a mode change takes effect only at the next
        // onCreate; the literal is used when no value has been saved.
        webView.loadUrl(strUrl);
        webView.setWebChromeClient(new MainChromeClient(this));
        
        // The instance-id lookup runs asynchronously; its listener runs on the main thread when
        // the task finishes, whatever the permission result.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(TaskExecutors.MAIN_THREAD, new TokenRegistrationListener(this));
        
	}
	
	/**
	 * 카메라 촬영 후 callback
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Holds one URI for each selected or captured item that will be encoded and sent.
		ArrayList<Uri> resultUris = new ArrayList<Uri>(); // 결과를 받을 ArrayList
		
		// Any result other than OK, including a cancelled chooser, skips all processing and calls
		// super again in the else branch.
		if (resultCode ==  Activity.RESULT_OK) {   // 응답이 있으면
			
			// 바코드스캔응답
			if (requestCode != 2002) {
				System.out.println("바코드스캐너(결과값리턴)");
				String scannedData = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent).getContents();
				Toast.makeText(this, "Zxing Custom operating :::: "+ scannedData, Toast.LENGTH_LONG).show();
				// Passes the raw scan text to the bridge, which escapes it and calls the page's
				// callBack_BarcodeScanner.
				bridge.callBack_BarcodeScanner(scannedData);
				return;
			
			// 사진촬영 응답
			} else {  
			    boolean isCamera = true; // 카메라에서 찍은 이미지나 갤러리에서 가져온 이미지인지 판단하기 위해서
			    // A camera capture writes to EXTRA_OUTPUT and returns neither data nor clip data,
			    // so a result with either, or one that arrives with no prepared photoFile, counts
			    // as a pick. Example: a single gallery pick returns getData() as non-null, so
			    // isCamera becomes false.
			    if ( (intent != null && (intent.getData() != null || intent.getClipData() != null)) || photoFile == null ) isCamera = false; // 카메라에서 준 Intent는 Null이거나 data가 없다

			    if ( isCamera ) { // Intent가 Null이거나 data가 없을때
			    	System.out.println("카메라(결과값리턴)");
			        resultUris.add(photoUri); // 값을 넣으라는 지시
			    } else { //intent값이 있을때
			    	System.out.println("갤러리(결과값리턴)");
			    	// Reached when no intent came back and photoFile is null; nothing is sent to
			    	// the page, and photoUri and photoFile keep their values.
			    	if ( intent == null ) return;
			        Uri uri = intent.getData(); //단일 intent
			        if ( intent.getClipData() != null ) { //다중 intent
			            ClipData clipData = intent.getClipData(); // ClipData 형식으로 intent를 배열화하고
			            // When the limit is exceeded, the whole selection is dropped, not cut
			            // down. Example: 12 items with maxPhotoCount 10 show the toast and return
			            // with no callback.
			            if ( clipData.getItemCount() > maxPhotoCount) { // 선택 가능 개수를 넘으면 중단
			            	Toast.makeText(this, "최대 " + maxPhotoCount + "개 까지 선택 가능 합니다.", Toast.LENGTH_SHORT).show();
			            	return;
			            }
			            for ( int i = 0; i < clipData.getItemCount(); i++ ) { // Uri목록으로 만든다.
			            	// This overwrites uri, so the single getData() value is ignored
			            	// whenever clip data is present.
			            	uri = clipData.getItemAt(i).getUri();
			                resultUris.add(uri);
			            }
			        } else {
			        	resultUris.add(uri);
			        }
			    }

			    // Each URI is encoded and sent on its own; the page receives the list size and the
			    // index i, so it can tell when the last file has arrived.
			    for (int i=0; i<resultUris.size();i++) {   
			    	String base64EncodedImage = null;
			        String imgName = this.getDisplayName(resultUris.get(i)); // 이미지 이름 파라미터 저장시 사용
			        
			        if (isCamera) imgName = this.getDisplayName(photoUri);
			        
			        // Takes the text after the last dot in lower case; for example, IMG_01.JPG
			        // gives jpg. A name with no dot gives the whole name.
			        String imgExt = imgName.substring( imgName.lastIndexOf(".") + 1, imgName.length()).toLowerCase();
			        // indexOf searches the joined list, so an extension found anywhere inside it,
			        // such as jpg or png, goes to the branch that decodes, shrinks and re-encodes
			        // as JPEG; any other file is sent byte for byte.
			        if ( ".jpg.jpeg.gif.bmp.png".indexOf(imgExt) > -1 ) {  //이미지 확장자일경우 리사이징 해야 함
			            BitmapFactory.Options options = new BitmapFactory.Options();
			            // The first pass only reads the size into outWidth and outHeight without
			            // allocating pixels; that stream is closed and a second one is opened for
			            // the real decode.
			            options.inJustDecodeBounds = true; 
			            Bitmap bmp = null;
			            try {
			                InputStream boundsStream = getContentResolver().openInputStream(resultUris.get(i));
			                BitmapFactory.decodeStream(boundsStream, null, options);
			                boundsStream.close();

			                int width = options.outWidth;
			                int height = options.outHeight;
			                int samplesize = 1;
			                int LIMITSIZE = 1920;
			                // Doubles the sample size until the halved size fits within 1920x1080.
			                // Example: 4032x3024 becomes 2016x1512 (2), then 1008x756 (4), so
			                // inSampleSize is 4. A size of zero or less, from an undecodable
			                // stream, leaves the loop at once with 1.
			                while (true) {   //FullHD 기준으로 크기조정
			                    if (LIMITSIZE < width || 1080 < height) {
			                        samplesize *= 2;
			                        width /= 2;
			                        height /= 2;
			                    } else { break; }
			                }
			                // BitmapFactory keeps one pixel out of every inSampleSize in each
			                // direction; the loop only ever produces powers of two.
			                options.inSampleSize = samplesize;   // 나눌 값 세팅
			                options.inJustDecodeBounds = false;   // 값 세팅

			                InputStream inputStream =  getContentResolver().openInputStream(resultUris.get(i));
			                bmp = BitmapFactory.decodeStream(inputStream, null, options);

			                inputStream.close();
			                
			                ExifInterface exif= null;
			                
			                // Orientation is read from a file on disk: the camera's own photoFile,
			                // or for a pick the path in the DATA column found through the content
			                // resolver.
			                try{
			                	if ( isCamera ) {
			                		exif = new ExifInterface(photoFile.getAbsolutePath());
			                	} else {
			                		//실제경로를 가져와서 exif 처리
			                		Uri selectedImage = resultUris.get(i);
			                		String[] filePathColumn = { MediaStore.Images.Media.DATA };
			                		Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
			                		// getColumnIndexOrThrow throws when the provider has no DATA
			                		// column, and control then goes to the stream fallback below.
			                		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			                		cursor.moveToFirst();
			                		String filePath = cursor.getString(columnIndex);
			                		cursor.close();
			                		exif = new ExifInterface(filePath);
			                	}
			                } catch( Exception e) {
			                	e.printStackTrace();
			                	//경로가 없거나 읽을 수 없으면 content stream에서 exif 처리
			                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			                		try (InputStream exifStream = getContentResolver().openInputStream(resultUris.get(i))) {
			                			exif = new ExifInterface(exifStream);
			                		}
			                	}
			                }

			                //orientation값 가져오기
			                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			                
			                //회전 처리
			                bmp = AppUtil.rotateBitmap(bmp, orientation);
			            } catch (Exception e) {
			            	// A failure in decoding, EXIF or rotation leaves bmp as it was last
			            	// assigned, possibly null, and encoding still goes ahead below.
			            	e.printStackTrace();
			            }
			            
			          //base64 Encoding
			            System.out.println("--- bitmap--------------");
			  		  	System.out.println(bmp);
			  		  	ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  		  	// A null bitmap writes nothing, so imageBytes is empty and an empty string
			  		  	// is sent. JPEG at quality 70 is used for every source format, so a PNG or
			  		  	// GIF arrives as JPEG data under its original name.
			  		  	if (bmp != null) bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
			  		  	byte[] imageBytes = baos.toByteArray();
			  		  	// java.util.Base64 exists from API 26; the MIME encoder and the CRLF flag
			  		  	// both break the text into lines of 76 characters ending in CRLF.
			  		  	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			  		  		base64EncodedImage = Base64.getMimeEncoder().encodeToString(imageBytes);
			  		  	} else {
			  		  		base64EncodedImage = android.util.Base64.encodeToString(imageBytes, android.util.Base64.CRLF);
			  		  	}
			  		  	System.out.println("--- base64EncodedImage--------------");
			  		  	
			        } else {  
			        	// A file that is not an image is first copied to a temp file and then read
			        	// back whole into memory.
			        	InputStream is = null;
			        	try {
			                is = getContentResolver().openInputStream(resultUris.get(i));
			            } catch (Exception e) {
			                // If the stream cannot be opened, an unchecked exception ends the
			                // whole result handling.
			                throw new RuntimeException(e);
			            }

			            File temp = null;
			            try {
			                // The temp file goes in the default temp directory, named from the
			                // stream's hash code; deleteOnExit removes it only when the VM exits.
			                temp = File.createTempFile(String.valueOf(is.hashCode()), ".tmp");
			                temp.deleteOnExit();
			                try (FileOutputStream out = new FileOutputStream(temp)) {
			                    byte[] copyBuffer = new byte[1024];
			                    int read;
			                    while ((read = is.read(copyBuffer)) != -1) {
			                        out.write(copyBuffer, 0, read);
			                    }
			                }
			                catch (Exception e) { e.printStackTrace(); }
			                is.close();
			            }
			            catch (Exception e) { e.printStackTrace(); }

			            //base64 Encoding
			            base64EncodedImage = new String();
			            // Starts as an empty string, so if reading the temp file fails, the page
			            // receives an empty string.
			            FileInputStream f = null;
			            ByteArrayOutputStream bos = null;
			  		  	try {
			  				f = new FileInputStream(temp);
			  				bos = new ByteArrayOutputStream();
			  				byte[] buffer = new byte[1024];
			  				int len = 0;
			  				while ((len = f.read(buffer)) != -1) {
			  					bos.write(buffer, 0, len);
			  				}
			  				byte[] imageBytes = bos.toByteArray();
			  				// Unlike the image branch, both encoders here produce one unbroken
			  				// line.
			  				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
					  		  	base64EncodedImage = new String(Base64.getEncoder().encode(imageBytes));
				  		  	} else {
					  		  	base64EncodedImage = android.util.Base64.encodeToString(imageBytes, android.util.Base64.NO_WRAP);
				  		  	}
			  			} catch (IOException e) {
			  				e.printStackTrace();
			  			} finally {
			  				// Errors while closing are ignored; ByteArrayOutputStream.close has no
			  				// effect, so only f matters here.
			  				try { f.close(); bos.close(); } catch (Exception e) { }
			  			}
			        }
			        
			        System.out.println( base64EncodedImage );
			        // The name sent is looked up again from the URI rather than taken from
			        // imgName; photoMode, the list size and the index let the page put a
			        // multi-file answer back together.
			        bridge.callBack_TakePhoto(base64EncodedImage, this.getDisplayName(resultUris.get(i)), photoMode, resultUris.size(), i);
			    }
			    // With the capture target cleared, a later result that has no data and no new
			    // launch is handled as a pick.
			    photoUri = null;
			    photoFile = null;
			    
			}
		} else {  // 취소했을 경우
			super.onActivityResult(requestCode, resultCode, intent);
		}

	}
	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// The window is 2000 ms from the last press stored in exitHelper, the same object the exit
		// dialog listeners receive.
		long deadline = exitHelper.lastBackPressedTime + 2000L;
		// Example: with the stored time at 0, a press at t=10000 stores 10000 and may send the
		// page to its main menu. A second press at t=11500 falls inside 12000 and opens the exit
		// dialog, while one at t=12500 counts as a new first press.
		if (now > deadline) {
			// 첫 번째 뒤로가기: 메인/로그인 화면이 아니면 메인메뉴로 이동
			exitHelper.lastBackPressedTime = now;
			String menuId = AppUtil.lastMenuId;
			// callBack_WebViewMenuID sets AppUtil.lastMenuId; a null id also differs from both
			// names and so triggers the main-menu call.
			if (!"main".equals(menuId) && !"LOGIN".equals(menuId)) {
				bridge.call_goMainMenu();
			}
		} else {
			// 2초 안에 다시 누르면 종료 확인
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so only its two buttons close it.
			builder.setMessage("종료하시겠습니까?").setCancelable(false)
					.setPositiveButton("확인", new ExitDialogListener(exitHelper))
					.setNegativeButton("취소", new ExitCancelListener(exitHelper));
			builder.create().show();
		}
	}
	
	//실행시 사용자가 요청한 권한을 승인하거나 거절할때 호출되는 메소드
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Runtime permissions exist from API 23; on older versions nothing happens here after
		// super.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean allowed = true;
			// Any single denial clears allowed; an empty grantResults array, as when the request
			// is interrupted, leaves allowed true.
			for(int i = 0; i < grantResults.length; i++){
				Log.d("MainActivity","Permission : " + permissions[i] + " was " + grantResults[i]);
				if(grantResults[i] == PackageManager.PERMISSION_DENIED){
					allowed = false;
				}
			}

			// When everything is granted, the token is fetched and sent again; otherwise a toast
			// says that use will be limited.
			if(allowed){
				//퍼미션을 허용했을 경우 진행해야하는 핵심로직을 실행하는 함수 호출
				AppUtil.sendTokenToServer(AppUtil.fetchFcmToken(), getApplicationContext());
			} else {
				AppUtil.showToast("권한 승인이 필요합니다. 사용에 제한이 있습니다.");
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// onDestroy runs on the UI thread, so the runOnUiThread call inside callBack_Logout runs
		// the page's logout at once, before super.onDestroy.
		bridge.callBack_Logout();
		super.onDestroy();
	}
	
	// 자바스크립트 문자열 리터럴에 넣을 값의 역슬래시, 따옴표, 줄바꿈과 퍼센트(javascript: URL은 퍼센트 디코딩됨)를 이스케이프
	private static String escapeJs(String value) {
		// A null stays null, and string concatenation then puts the text null into the script.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\u0025");
	}
	
	/**
	 * WebView 에서 스크립트의 값을 교량하는 클래스
	 */
    public class JavascriptBridge {
    	
		/******************************************************
		* 1.WebView에서 Android 호출
		******************************************************/
		//바코드스캐너화면열기
		@JavascriptInterface	
		public void call_BarcodeScanner(String p_value1, String p_value2) { 
			Log.d("AndroidBridge", "call_BarcodeScanner()");
			// Stored on the activity so that callBack_BarcodeScanner can send them back with the
			// scan.
			scanValue = p_value1;
			scanExtra = p_value2;
			runOnUiThread(new Runnable() {
				public void run() {
					// The integrator only collects extras and names the capture activity; the
					// intent is built by hand and started from this activity, so the result
					// returns to onActivityResult.
					IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
					integrator.addExtra("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
					integrator.addExtra("PROMPT_MESSAGE", "바코드를 인식하여 주세요.");
					// Uses the library's CaptureActivity when no other capture activity is set.
					if (integrator.getCaptureActivity() == null) {
						integrator.setCaptureActivity(CaptureActivity.class);
					}
					Intent intent = new Intent(MainActivity.this, integrator.getCaptureActivity());
					intent.setAction("com.google.zxing.client.android.SCAN");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// 스캔 옵션을 인텐트에 담는다
					for (Map.Entry<String, ?> entry : integrator.getMoreExtras().entrySet()) {
						String key = entry.getKey();
						Object value = entry.getValue();
						if (value instanceof Integer || value instanceof Long || value instanceof Boolean
								|| value instanceof Double || value instanceof Float) {
							intent.putExtra(key, (Serializable) value);
						} else if (value instanceof Bundle) {
							intent.putExtra(key, (Bundle) value);
						} else {
							intent.putExtra(key, value.toString());
						}
					}
					// IntentIntegrator.REQUEST_CODE differs from 2002, so onActivityResult sends
					// this result to the scanner branch.
					startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
				}
			});
		}

		//앱통용 메시지 화면열기
  		@JavascriptInterface
  		public void call_Message(String p_type, String p_content, String p_eventID) {
  			Log.d("AndroidBridge", "call_Message()");
  			final String type = p_type;
  			final String content = p_content;
  			final String eventID = p_eventID;
  			runOnUiThread(new Runnable() {
  				public void run() {	
  					try {
  						// Only TOAST, ALERT and CONFIRM are handled; any other type shows nothing
  						// and sends no reply.
  						if ("TOAST".equals(type)) {
  							Toast.makeText(MainActivity.this, content, Toast.LENGTH_SHORT).show();
  						} else if ("ALERT".equals(type)) {
  							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
  							builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    	                        @Override
    	                        public void onClick(DialogInterface dialog, int which) {
    	                        	dialog.dismiss();
    	                        }
    	                    });
  							// ALERT sends nothing back to the page.
  							builder.setMessage(content);
  							builder.show();
  						} else if ("CONFIRM".equals(type)) {
	  						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	  						// CONFIRM can only be closed with a button; each button sends YES or
	  						// NO, with the type and the escaped eventID, to the page's
	  						// callBack_CallMessage.
	  						builder.setMessage(content).setCancelable(false)
	                   				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
	                   	            	public void onClick(DialogInterface dialog, int id) {
	                   	            		try {
	  	          		           				webView.loadUrl("javascript:callBack_CallMessage('YES','"+type+"','"+escapeJs(eventID)+"')");
	  	          		           			} catch (Exception e) {
	  	          		           				Log.d("AndroidBridge", e.getMessage());
	  	          		           				Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
	  	          		           			} 
	               	            			}
	                   	            	 })
	                   	            .setNegativeButton("취소", new DialogInterface.OnClickListener() {
	                   	            		public void onClick(DialogInterface dialog, int id) {
	                   	            		try {
	  	          		           				webView.loadUrl("javascript:callBack_CallMessage('NO','"+type+"','"+escapeJs(eventID)+"')");
	  	          		           			} catch (Exception e) {
	  	          		           				Log.d("AndroidBridge", e.getMessage());
	  	          		           				Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
	  	          		           			} 
	               	            			}
	                   	            	 });
	  						builder.create().show();
  						}
  					} catch (Exception e) {
  						Log.d("AndroidBridge", e.getMessage());
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				    }
  				}
  			});
  		}
		
		// WebView에서 Android 호출(카메라/갤러리 선택화면 열기)
        @JavascriptInterface
        public void call_TakePhoto(int p_maxCount, int p_type) {
        	Log.d("AndroidBridge", "call_TakePhoto()");
        	final int maxCount = p_maxCount;
        	final int type = p_type;
			runOnUiThread(new Runnable() { 
		   	public void run() { 
		   		try {
		   			// The count and mode are stored before the launch, so onActivityResult can
		   			// apply the limit and send the mode back when the chooser returns.
		   			maxPhotoCount = maxCount;
		   			photoMode = type;
		   			launchPhotoChooser();
    				} catch (Exception e) {
    					Log.d("AndroidBridge", e.getMessage());
    					Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
    				}
			    }
			});
		}
        
    	//도구-설정화면열기
		@JavascriptInterface
		public void call_SettingsFragment() { 
			Log.d("AndroidBridge", "call_SettingsFragment()");
			runOnUiThread(new Runnable() {
				public void run() { 
					// Opens SettingsActivity as a separate screen; no result is expected back.
					Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
			        startActivity(intent);
				}
			});
		}
		
		// WebView에서 Android 호출(FCM Token값 서버로 전송) 
		@JavascriptInterface
		public void call_SendTokenToServer() {
			Log.d("AndroidBridge", "call_SendTokenToServer()");
			runOnUiThread(new Runnable() {
				public void run() { 
					try {
						// Fetches the token, sends it through AppUtil, and then passes it to the
						// page's callBack_SendTokenToServer; on failure, the exception message
						// goes to the same page function instead.
						String fcmToken = AppUtil.fetchFcmToken();
						AppUtil.sendTokenToServer(fcmToken, getApplicationContext());
						webView.loadUrl("javascript:callBack_SendTokenToServer('"+fcmToken+"');");	
					} catch (Exception e) {
		           		Log.d("AndroidBridge", e.getMessage());
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						webView.loadUrl("javascript:callBack_SendTokenToServer('"+e.getMessage()+"');");	
					}
				}
			});
		}
		
		// WebView에서 Android 호출(안드로이드 정보받기)
		@JavascriptInterface
		public void call_GetAndroidINFO(String p_type, String p_eventID) { 
			Log.d("AndroidBridge", "call_GetAndroidINFO()");
			final String type = p_type;
			final String eventID = p_eventID;
			runOnUiThread(new Runnable() {
				public void run() {
					// Hands off to callBack_GetAndroidINFO, which posts again with runOnUiThread;
					// since this already runs on the UI thread, that second post runs at once.
					bridge.callBack_GetAndroidINFO(type, eventID);
				}
			});
		}
		
  		// Android에서 WebView 호출(안드로이드 정보 전달)
    	@JavascriptInterface
    	public void callBack_GetAndroidINFO(String p_type, String p_eventID) {
    		Log.d("AndroidBridge", "callBack_GetAndroidINFO()");
    		final String type = p_type;
    		final String eventID = p_eventID;
    		runOnUiThread(new Runnable() {
				public void run() {
		  			// An unknown type, or a failed package lookup, leaves the value empty, and the
		  			// reply is still sent.
		  			String value = "";
		  			if ("SSAID".equals(type)) {
		  				value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		  			} else if ("FCM_TOKEN".equals(type)) {
		  				value = AppUtil.fetchFcmToken(); 
		  			} else if ("PHONE_NO".equals(type)) {
		  				value = AppUtil.getPhoneNumber(context);
		  			} else if ("IP_ADDRESS".equals(type)) {
		  				value = AppUtil.getIpAddress(true); 
		  			} else if ("WIFI_IP_ADDRESS".equals(type) || "WIFI_GATEWAY_ADDRESS".equals(type) || "WIFI_SERVER_ADDRESS".equals(type) ) {
		  			// The three WIFI_ names are passed on unchanged to getWifiAddress, which uses
		  			// them to choose which address to return.
		  			value = AppUtil.getWifiAddress(context, type);
		  			} else if ("VERSION_RELEASE".equals(type)) {
		  				value = String.valueOf(android.os.Build.VERSION.RELEASE);
		  			} else if ("VERSION_SDK_INT".equals(type)) {
		  				value = String.valueOf(android.os.Build.VERSION.SDK_INT);
		  			} else if ("ANDROID_VERSION".equals(type)) {
		  				value = "Android SDK:" + android.os.Build.VERSION.SDK_INT + ":" + android.os.Build.VERSION.RELEASE; 
		  			} else if ("VERSION_CODE".equals(type)) {
		  				PackageManager pm = context.getPackageManager();
		  				try {
		  					PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
		  					// versionCode is sent as decimal text; the versionName read below may
		  					// be null, which escapeJs passes through.
		  					value = Integer.toString(pInfo.versionCode);
		  				} catch (Exception e) {
		  					e.printStackTrace();
		  				}
		  			} else if ("VERSION_NAME".equals(type)) { 
		  				PackageManager pm = context.getPackageManager();
		  				try {
		  					PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
		  					value = pInfo.versionName;
		  				} catch (Exception e) {
		  					e.printStackTrace();
		  				}
		  			} else if ("DEVICE_INFO".equals(type)) {
		  				value = AppUtil.getDeviceInfo(); 
		  			}
		  			Log.d("AndroidBridge", "value:" + value + ",type:" + type);

		  			try {
		  				// All three values are escaped, so quotes, line breaks or percent signs in
		  				// device strings cannot end the literal.
		  				webView.loadUrl("javascript:callBack_GetAndroidINFO('"+escapeJs(value)+"','"+escapeJs(type)+"','"+escapeJs(eventID)+"')");
		  			} catch (Exception e) {
		  				Log.d("AndroidBridge", e.getMessage());
		  				Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		  			}
	            }
    		});
        }
		
		// Android에서 WebView 호출(로그아웃)
		@JavascriptInterface
		public void callBack_Logout() { 
			Log.d("AndroidBridge", "callBack_Logout()");
			runOnUiThread(new Runnable() {
				public void run() {
		            try {
		            	// Asks the page to run its own callBack_Logout function; nothing comes
		            	// back to Java.
		            	webView.loadUrl("javascript:callBack_Logout()");
					} catch (Exception e) {
	           			Log.d("AndroidBridge", e.getMessage());
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
	            }
    		});
        }
    	
		// WebView에서 Android 호출(앱 종료)
		@JavascriptInterface
		public void call_Finish() { 
			Log.d("AndroidBridge", "call_Finish()");
			runOnUiThread(new Runnable() {
				// finish ends this activity, which in time leads to onDestroy and its logout
				// callback.
				public void run() { 
					//종료 이벤트
					finish();
				}
			});
		}
    	
		// WebView에서 Android 호출
		@JavascriptInterface
		public void call_goMainMenu() { 
			Log.d("AndroidBridge", "call_goMainMenu()");
			runOnUiThread(new Runnable() {
				public void run() { 
					try {
						// onBackPressed also calls this; it passes the request on to the page's
						// own call_goMainMenu function.
						webView.loadUrl("javascript:call_goMainMenu()");	
					} catch (Exception e) {
		           		Log.d("AndroidBridge", e.getMessage());
						Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
        }
		
    	// WebView에서 Android 호출(현재웹화면의 메뉴아이디 전달)
		@JavascriptInterface
		public void callBack_WebViewMenuID(String menuID) {
			Log.d("AndroidBridge", "callBack_WebViewMenuID()");
			final String _menuID = menuID;
			runOnUiThread(new Runnable() {
				public void run() { 
					// Stored in a static field for onBackPressed, which skips the main-menu jump
					// when the value is main or LOGIN.
					AppUtil.lastMenuId = _menuID;
				}
			});
		}
		
		// WebView에서 Android 호출(실행모드 변경)
    	@JavascriptInterface
    	public void call_ChangeRunMode(String p_mode, String p_url1, String p_url2) { 
    		Log.d("AndroidBridge", "call_ChangeRunMode()");
    		final String mode = p_mode;
    		final String url1 = p_url1;
    		final String url2 = p_url2;
    		runOnUiThread(new Runnable() {
    			public void run() { 
    				// String.valueOf turns a null host, or a null current URL, into the text null,
    				// so the comparison below never calls a method on null.
    				String mainHost = Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString("MAIN_URL", "https://app.example")).getHost();
    				// TEST applies only while the page shown is on the same host as MAIN_URL, and
    				// REAL restores the fixed defaults from any page; other modes change nothing.
    				// The new MAIN_URL is loaded only at the next onCreate.
    				if ("TEST".equals(mode) && String.valueOf(mainHost).equals(Uri.parse(String.valueOf(webView.getUrl())).getHost())) {
    					//연계할 URL 정보 설정하기 (메인 URL 호스트의 화면에서 호출한 경우만)
    					AppUtil.savePreference("MAIN_URL", url1, context);
    					AppUtil.savePreference("MOBILE_UPDATE_SSAID_URL", url2, context);
    				} else if ("REAL".equals(mode)) {
    					//연계할 URL 정보 리셋하기
    					AppUtil.savePreference("MAIN_URL", "https://app.example", context);
    					AppUtil.savePreference("MOBILE_UPDATE_SSAID_URL", "https://app.example/com/util/mobile_update_ssaid.do", context);
    				}
    			}
    		});
    	}

    	// WebView에서 Android 호출(새창열기)
    	@JavascriptInterface
    	public void call_Browser() { 
    		Log.d("AndroidBridge", "call_Browser()");
    		runOnUiThread(new Runnable() {
    			public void run() { 
    				// Passes the saved main URL to whatever app handles ACTION_VIEW, outside this
    				// WebView.
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString("MAIN_URL", "https://app.example")));
    				startActivity(intent);
    			}
    		});
    	}
    	
    	// WebView에서 Android 호출(새창열기) p_url
    	@JavascriptInterface
    	public void call_Browser(String p_url) { 
    		Log.d("AndroidBridge", "call_Browser(p_url)");
			final String url = p_url;
    		runOnUiThread(new Runnable() {
    			public void run() { 
    				// Works like the form with no argument, but uses the address the page
    				// supplies.
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				startActivity(intent);
    			}
    		});
    	}
    	
    	// Android에서 WebView 호출(바코드 결과값 전달)
        @JavascriptInterface
        public void callBack_BarcodeScanner(String scanData) {
        	Log.d("AndroidBridge", "callBack_BarcodeScanner()");
        	final String _scanData = scanData;
        	runOnUiThread(new Runnable() {
            	public void run() {   
        	        try {
        	        	// Sends the scan text together with the scanValue and scanExtra saved by
        	        	// call_BarcodeScanner, all escaped.
        	        	webView.loadUrl("javascript:callBack_BarcodeScanner('" + escapeJs(_scanData) + "','" + escapeJs(scanValue) + "','" + escapeJs(scanExtra) + "')");
        	        } catch (Exception e) {
        	        	Log.d("AndroidBridge", e.getMessage());
        	        	Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        	        }
            	}
        	});
        }
        
  		// Android에서 WebView 호출(카메라 응답)
        @JavascriptInterface
        public void callBack_TakePhoto(final String img, final String imgName, final int type, final int size, final int pos) {
        	Log.d("AndroidBridge", "callBack_TakePhoto()");
        	runOnUiThread(new Runnable() {
        		public void run() {
        			try {
        				//####################################################################################
        				// 1000000자 단위 블럭으로 나누어 전달
    	  				//####################################################################################
    	  				int block = img.length() / 1000000;
    	  				if ( (img.length() % 1000000) > 0) { block++; }
    	  		  		
    	  				int currentBlock = 0;
    	  				int totalLength = img.length();
    	  				int startIdx = 0;
    	  				int endIdx = startIdx + 1000000 ;
    	  				String splitImg = "";
    	  				
    	  				// When all blocks have been sent, a final callBack_TakePhoto with an empty
    	  				// image marks this file as complete.
    	  				while(currentBlock < block) {
    	  					// Cuts the last slice off at the end of the string.
    	  					if (endIdx > totalLength) {
    	  						endIdx = totalLength;
    	  					}
    	  					
    	  					splitImg = img.substring(startIdx, endIdx);
    	  					startIdx = endIdx;
    	  					endIdx = startIdx + 1000000;
    	  					
    	  					// Each block is sent with the file name, mode, file count, file index,
    	  					// total block count and block index; the Base64 slice itself is
    	  					// inserted as it is.
    	  					webView.loadUrl("javascript:callBack_TakePhotoBase64Block('"+splitImg+"', '"+escapeJs(imgName)+"', '"+type+"', '"+size+"', '"+pos+"' , '"+block+"' , '"+currentBlock+"' )");
    	  					
    	  					currentBlock++;
    	  					
    	  					// Waits 200 ms between blocks; this runs inside the posted Runnable,
    	  					// so the UI thread stays busy for the whole loop.
    	  					Thread.sleep(200); //sleep
    	  				}
    	  				//####################################################################################
        				webView.loadUrl("javascript:callBack_TakePhoto('', '"+escapeJs(imgName)+"', '"+type+"', '"+size+"', '"+pos+"' )");
         			} catch (Exception e) {
        				Log.d("AndroidBridge", e.getMessage());
        				Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        			}
        		}
        	});
        } 
		
    }
    
    //카메라or갤러리 선택 화면 노출
    public final void launchPhotoChooser() { 

        // Its EXTRA_OUTPUT is the file created below, so the camera writes the photo there and
        // returns no data.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //카메라 intent 생성
        
		Uri contentUri;

		try {
			// This local photoFile hides the field of the same name; the field is assigned only
			// after the URI has been built.
			File photoFile = createImageFile();  
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
				String providerName = getApplicationContext().getPackageName() + ".fileprovider";
				contentUri = FileProvider.getUriForFile(this, providerName, photoFile);
			} else {
				contentUri = Uri.fromFile(photoFile);
			}
			
	        photoUri = contentUri;
	        this.photoFile = photoFile;
		} catch (Exception e) {}
        
        // If creating the file failed, photoUri keeps its earlier value, possibly null.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri); 

        // 갤러리 인텐트
        Intent intentGallery = new Intent(Intent.ACTION_PICK);
        intentGallery.setType(MediaStore.Images.Media.CONTENT_TYPE); // 모든 이미지
        intentGallery.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Only mode -1 allows multiple selection; every other mode lets the user pick one image.
        if (photoMode == -1) { //갤러리 다중 사용장경우
        	intentGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 이건 다중 선택 옵션
        }
        
        //앱파일 
        Intent intentGetContent = new Intent(Intent.ACTION_GET_CONTENT);
        intentGetContent.setType("application/*");
        
        // The gallery pick is the chooser's main intent, and the camera and file intents are added
        // as extra choices; all of them return to onActivityResult with request code 2002.
        Intent chooserIntent  = Intent.createChooser(intentGallery, "파일을 가져올 방법을 선택하세요.");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent, intentGetContent});
        startActivityForResult(chooserIntent, 2002);
    }
    
    // 객체명 추출 
    public final String getDisplayName(Uri uri) {
    	String[] projection = { MediaStore.Images.Media.DISPLAY_NAME };
        // Asks the provider behind the URI for its DISPLAY_NAME column; onActivityResult uses this
        // name to find the extension and sends it to the page.
        Cursor metaCursor = getContentResolver().query(uri, projection, null, null, null);
        if (metaCursor == null) return uri.getLastPathSegment(); // file:// Uri(API 24 미만 카메라)는 조회되지 않는다
        int columnIndex = metaCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        metaCursor.moveToFirst();
        String displayName = metaCursor.getString(columnIndex);
        metaCursor.close();
        return displayName;
    }

    public final File createImageFile() throws IOException {
        // Builds names as filebox_<yyyyMMdd_HHmmss>_<random>.jpg; createTempFile adds the random
        // part, so two calls in the same second still get separate files.
        SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String imageFileName = "filebox_" + timeStamp.format(new Date()) + "_";
        // The app's own Pictures directory on external storage, as returned by
        // getExternalFilesDir.
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }
    
}
