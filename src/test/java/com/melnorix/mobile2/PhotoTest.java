/*
 * Feeds photo and file results to MainActivity through the chooser that call_TakePhoto opens, then
 * checks what is sent back to the page. A recording WebView replaces the activity's own, so every
 * javascript: call is kept in order. For each item the activity sends a block call with Base64
 * data, then a callBack_TakePhoto call with the file name, mode, item count and item index. A
 * local content provider serves the picked files.
 */
package com.melnorix.mobile2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	/** The gallery's side: serves a file by its path, with its display name and, as under scoped storage, no path. */
	public static class Gallery extends ContentProvider {
		/**
		 * The content URI carries the file's absolute path, which query and openFile read back.
		 */
		static Uri uriOf(File file) {
			return Uri.parse("content://test.gallery" + file.getAbsolutePath());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA});
			// The DATA column is null, so only the display name and the opened stream describe the
			// file.
			cursor.addRow(new Object[] {new File(uri.getPath()).getName(), null});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// A missing file throws FileNotFoundException here, which is how gone.jpg fails to
			// open.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	MainActivity activity;
	MainActivity.JavascriptBridge page;
	Host.RecordingWebView web;

	@Before
	public void start() {
		activity = Host.start();
		page = activity.bridge;
		web = new Host.RecordingWebView(activity);
		activity.webView = web;
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots of an earlier test's files dir
		Robolectric.setupContentProvider(FileProvider.class);
		// The authority test.gallery matches the one uriOf builds.
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
	}

	/**
	 * Writes a plain JPEG, then sets only its EXIF orientation tag, so the pixel size and the
	 * stated orientation can differ.
	 */
	static void writeJpeg(File file, int width, int height, int orientation) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}

	/** The first quoted argument of a javascript: call. */
	static String firstArgument(String url) {
		// Reads from after the first (' up to the first ', ', which is the data argument of both
		// the block call and the final call.
		return url.substring(url.indexOf("('") + 2, url.indexOf("', '"));
	}

	ShadowActivity.IntentForResult openChooser(int max, int mode) {
		page.call_TakePhoto(max, mode);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void cameraPhotoIsResizedTurnedUprightAndSent() throws Exception {
		ShadowActivity.IntentForResult chooser = openChooser(10, 0);
		// Request code 2002 marks the photo chooser, and the API 23 check passes it to
		// onActivityResult directly.
		assertEquals(2002, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told to write to activity.photoUri, backed by activity.photoFile, which
		// the test writes itself before answering.
		assertEquals(activity.photoUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// The sent JPEG is 300 x 1200: half size each way, with width and height swapped by the
		// 90-degree turn.
		writeJpeg(activity.photoFile, 2400, 600, ExifInterface.ORIENTATION_ROTATE_90);
		String name = activity.photoFile.getName();
		shadowOf(activity).receiveResult(chooser.intent, MainActivity.RESULT_OK, null);

		assertEquals(2, web.urls.size());
		assertTrue(web.urls.get(0).startsWith("javascript:callBack_TakePhotoBase64Block('"));
		byte[] jpeg = Base64.getMimeDecoder().decode(firstArgument(web.urls.get(0)));
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(300, sent.getWidth());
		assertEquals(1200, sent.getHeight());
		// The final call carries empty data, the file name, mode 0, one item and index 0.
		assertEquals("javascript:callBack_TakePhoto('', '" + name + "', '0', '1', '0' )", web.urls.get(1));

		chooser = openChooser(10, 0); // a camera app that answers with an intent without data
		writeJpeg(activity.photoFile, 20, 10, ExifInterface.ORIENTATION_NORMAL);
		name = activity.photoFile.getName();
		// An answer without data still means the camera file, so the result matches the null case.
		shadowOf(activity).receiveResult(chooser.intent, MainActivity.RESULT_OK, new Intent());
		assertEquals("javascript:callBack_TakePhoto('', '" + name + "', '0', '1', '0' )", web.urls.get(3));
	}

	@Test
	public void galleryItemsAreSentAndFilesAsPlainBase64() throws Exception {
		File image = new File(activity.getCacheDir(), "a.png");
		// The file is named .png but holds JPEG bytes. It is still decoded and turned, and 40 x 20
		// becomes 20 wide with no shrinking at this size.
		writeJpeg(image, 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
		File doc = new File(activity.getCacheDir(), "doc.pdf");
		Files.write(doc.toPath(), "%PDF-1.4 not an image".getBytes("UTF-8"));
		File gone = new File(activity.getCacheDir(), "gone.jpg"); // listed, but can't be opened
		ClipData picked = ClipData.newRawUri("", Gallery.uriOf(image));
		picked.addItem(new ClipData.Item(Gallery.uriOf(doc)));
		picked.addItem(new ClipData.Item(Gallery.uriOf(gone)));

		ShadowActivity.IntentForResult chooser = openChooser(10, -1);
		Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Intent answer = new Intent();
		answer.setClipData(picked);
		shadowOf(activity).receiveResult(chooser.intent, MainActivity.RESULT_OK, answer);

		List<String> urls = web.urls;
		// There are five calls: a block call and a final call for the image and for the PDF, and
		// only a final call for gone.jpg, since nothing could be read from it.
		assertEquals(5, urls.size());
		byte[] jpeg = Base64.getMimeDecoder().decode(firstArgument(urls.get(0)));
		assertEquals(20, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		// Mode -1 is the gallery, and count 3 covers all picked items, including the one that
		// fails.
		assertEquals("javascript:callBack_TakePhoto('', 'a.png', '-1', '3', '0' )", urls.get(1));
		// Non-image data is sent as plain Base64 that the basic decoder accepts. Image data is
		// read with the MIME decoder, which also allows line breaks.
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Base64.getDecoder().decode(firstArgument(urls.get(2))));
		assertEquals("javascript:callBack_TakePhoto('', 'doc.pdf', '-1', '3', '1' )", urls.get(3));
		assertEquals("javascript:callBack_TakePhoto('', 'gone.jpg', '-1', '3', '2' )", urls.get(4));
	}

	@Test
	public void photosAreSentOnApi23Too() throws Exception {
		// SDK_INT is forced to M for both results below. It is set back before the assertions, so
		// a failing assertion can't leave it changed.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
		openChooser(10, 0);
		writeJpeg(activity.photoFile, 40, 20, ExifInterface.ORIENTATION_NORMAL);
		String name = activity.photoFile.getName();
		activity.onActivityResult(2002, MainActivity.RESULT_OK, null);
		File doc = new File(activity.getCacheDir(), "doc.pdf");
		Files.write(doc.toPath(), "%PDF-1.4".getBytes("UTF-8"));
		// A single pick comes as the intent's data, not as ClipData.
		activity.onActivityResult(2002, MainActivity.RESULT_OK, new Intent().setData(Gallery.uriOf(doc)));
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);

		byte[] jpeg = Base64.getMimeDecoder().decode(firstArgument(web.urls.get(0)));
		assertEquals(40, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		assertEquals("javascript:callBack_TakePhoto('', '" + name + "', '0', '1', '0' )", web.urls.get(1));
		assertArrayEquals(Files.readAllBytes(doc.toPath()), Base64.getDecoder().decode(firstArgument(web.urls.get(2))));
	}

	@Test
	public void moreThanMaximumPickedIsRefused() {
		ClipData picked = ClipData.newRawUri("", Uri.parse("content://test.gallery/x.png"));
		picked.addItem(new ClipData.Item(Uri.parse("content://test.gallery/y.png")));
		Intent answer = new Intent();
		answer.setClipData(picked);
		// Two items with a maximum of 1 are refused with a toast, and nothing is sent, not even
		// final calls.
		shadowOf(activity).receiveResult(openChooser(1, -1).intent, MainActivity.RESULT_OK, answer);
		assertEquals("최대 1개 까지 선택 가능 합니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(web.urls.isEmpty());
	}

	@Test
	public void longDataGoesInBlocksOfAMillionCharacters() {
		// 1,500,000 characters are split at 1,000,000: two block calls marked count 2 with indices
		// 0 and 1, then the final call with empty data.
		String data = "A".repeat(1500000);
		page.callBack_TakePhoto(data, "big.png", 0, 1, 0);
		assertEquals(3, web.urls.size());
		assertEquals(1000000, firstArgument(web.urls.get(0)).length());
		assertTrue(web.urls.get(0).endsWith("'2' , '0' )"));
		assertEquals(500000, firstArgument(web.urls.get(1)).length());
		assertTrue(web.urls.get(1).endsWith("'2' , '1' )"));
		assertEquals("javascript:callBack_TakePhoto('', 'big.png', '0', '1', '0' )", web.urls.get(2));
	}
}
