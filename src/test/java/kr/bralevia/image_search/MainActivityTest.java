/*
 * Robolectric tests that drive MainActivity through launcher, share, gallery-pick and crop-pick
 * starts, and check the page each search opens in webActivity. A StubServer on the loopback
 * address takes uploads and serves the store page; use() points the app at it through system
 * properties, and tests that switch to another server restore the shared one in finally blocks.
 * Helpers start the activity, follow its last started activity into webActivity to read the URL
 * its WebView loaded, and pump the main looper until the upload task finishes. Tests also share
 * state through MainActivity._chkVerData and the application's ad counter.
 */
package kr.bralevia.image_search;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.smaato.soma.BannerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * These are the expected result prefixes, with the user's input appended, as in LINK2 + "cat"
	 * for a keyword search and LINK + the image address for a URL search.
	 */
	private static final String LINK = "https://www.google.com/searchbyimage?sbisrc=ff_1_1_1&image_url=";
	private static final String LINK2 = "https://www.google.com/search?site=imghp&tbm=isch&q=";
	/**
	 * Shared by every test in the class, so any test that calls use() on another server must call
	 * stub.use() again before it ends.
	 */
	private static StubServer stub;

	/** The stand-in for Google's upload and the store page, on 127.0.0.1, at the app's version. */
	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the system pick a free port.
		stub = new StubServer(0, "1.0").use();
	}

	@Before
	public void grant() {
		// Runs before every test because each test gets a fresh application; TedPermission.check
		// reports as denied any permission that is not granted.
		shadowOf(application()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
	}

	private static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/** MainActivity as the manifest's launcher intent starts it. */
	private static MainActivity start() {
		Intent launch = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
		// setup() takes the activity through create, start and resume, so views, the banner and
		// the permission check are all in place on return.
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** Opens the webActivity that the activity started last and returns the page its WebView loaded. */
	private static String openedPage(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so two calls in a row check two
		// separate launches.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(webActivity.class.getName(), next.getComponent().getClassName());
		Activity web = Robolectric.buildActivity(webActivity.class, next).setup().get();
		// webActivity sets a bare WebView as its content view, so it is the only child of
		// android.R.id.content.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(view).getLastLoadedUrl();
	}

	/** Lets the upload's thread finish and its result reach the main thread. */
	private static void awaitUpload(MainActivity activity) throws InterruptedException {
		// Polls at most 400 times at 25 ms, about ten seconds, and returns without failing on
		// timeout, leaving later assertions to fail; idle() runs the work the task has posted to
		// the main thread.
		for (int i = 0; i < 400 && activity.uploadTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap; only its size matters, for example 2000x1500 to test shrinking and small
		// ones for quick uploads.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static Intent pickIntent(MainActivity activity) {
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertEquals("temp.jpg", ((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
		return pick;
	}

	/** MediaStore's getBitmap as a device runs it: the stream decoded, null when it holds no image. */
	@Implements(MediaStore.Images.Media.class)
	public static class DecodingMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			// decodeStream gives null for bytes that are not an image, such as {1, 2, 3}, which is
			// what the "no image" cases rely on.
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	private static void clickDialogButton(int which) {
		// The click's listener work is queued, so the looper is idled before anything is asserted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsLayoutBannerAndPermissionOutcome() {
		MainActivity activity = start();
		for (int id : new int[] {R.id.searchText, R.id.submitButton, R.id.uploadButton, R.id.cropButton, R.id.upButton, R.id.link}) {
			assertTrue(activity.findViewById(id).isShown());
		}
		BannerView banner = activity.findViewById(R.id.rtgbn);
		assertTrue(banner.isShown());
		float density = activity.getResources().getDisplayMetrics().density;
		// The 300x250 dp banner size becomes pixels through density; at a density of 1.5 that
		// would be 450x375.
		assertEquals(Math.round(300 * density), banner.getLayoutParams().width);
		assertEquals(Math.round(250 * density), banner.getLayoutParams().height);
		assertEquals("permission", ShadowToast.getTextOfLatestToast());

		shadowOf(application()).denyPermissions(READ_EXTERNAL_STORAGE);
		start();
		// ArrayList.toString gives the bracketed list, so a single denied permission shows as "["
		// + READ_EXTERNAL_STORAGE + "]".
		assertEquals("denial\n[" + READ_EXTERNAL_STORAGE + "]", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("If you reject permission"));
	}

	@Test
	public void keywordSearchOpensKeywordResults() {
		MainActivity activity = start();
		EditText field = activity.findViewById(R.id.searchText);
		activity.findViewById(R.id.submitButton).performClick();
		// An empty field gives a toast and starts nothing.
		assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		field.setText("cat");
		activity.findViewById(R.id.submitButton).performClick();
		assertEquals(LINK2 + "cat", openedPage(activity));
		// Enter in the field runs the same search as the submit button.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(LINK2 + "cat", openedPage(activity));
	}

	@Test
	public void imageUrlSearchOpensUrlResults() {
		MainActivity activity = start();
		EditText field = activity.findViewById(R.id.searchText);
		activity.findViewById(R.id.uploadButton).performClick();
		assertEquals("image search type", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("http://", field.getText().toString());
		field.performClick();
		assertEquals("http://", field.getText().toString());
		field.setText("cat");
		field.performClick();
		assertEquals("", field.getText().toString());

		field.setText("http://example.org/cat.png");
		activity.findViewById(R.id.submitButton).performClick();
		assertEquals(LINK + "http://example.org/cat.png", openedPage(activity));
	}

	@Test
	public void galleryImageIsShrunkUploadedAndItsResultOpened() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = start();
		activity.findViewById(R.id.upButton).performClick();
		Intent pick = pickIntent(activity);
		// The upload button picks without cropping, while the crop button adds "crop" = "true".
		assertFalse(pick.hasExtra("crop"));
		// The image goes to the file named by the pick's output extra, and the result intent
		// carries no data, so the activity has to read temp.jpg.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "temp.jpg"))) {
			out.write(jpeg(2000, 1500));
		}
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
		awaitUpload(activity);

		Bitmap uploaded = BitmapFactory.decodeByteArray(activity.imgdata, 0, activity.imgdata.length);
		// 2000x1500 comes back as 816x612, which keeps the 4:3 ratio.
		assertEquals(816, uploaded.getWidth());
		assertEquals(612, uploaded.getHeight());
		// resultAddress hashes the bytes the activity kept, so the page matches only if those are
		// exactly the bytes the server received.
		assertEquals(stub.resultAddress(activity.imgdata), openedPage(activity));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "temp.jpg").exists());
	}

	@Test
	public void cropPickCarriesCropAndSearchesReturnedImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = start();
		activity.findViewById(R.id.cropButton).performClick();
		Intent pick = pickIntent(activity);
		assertEquals("true", pick.getStringExtra("crop"));
		Uri image = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg(400, 300)));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		awaitUpload(activity);
		assertEquals(stub.resultAddress(activity.imgdata), openedPage(activity));

		activity.findViewById(R.id.uploadButton).performClick();
		// Choosing neutral after a crop pick must give a pick without "crop", so the crop choice
		// does not carry over.
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(pickIntent(activity).hasExtra("crop"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = MainActivityTest.DecodingMedia.class)
	public void sharedImageIsUploadedAtStart() throws Exception {
		Uri image = Uri.parse("content://media/external/images/media/8");
		shadowOf(application().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg(300, 200)));
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);
		// Started by an ACTION_SEND share instead of the launcher, and the upload begins during
		// creation.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
		awaitUpload(activity);
		assertEquals(stub.resultAddress(activity.imgdata), openedPage(activity));

		Uri broken = Uri.parse("content://media/external/images/media/10");
		shadowOf(application().getContentResolver()).registerInputStream(broken, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		// putExtra changes share itself, so the same intent now points at the broken stream.
		activity = Robolectric.buildActivity(MainActivity.class, share.putExtra(Intent.EXTRA_STREAM, broken)).setup().get();
		assertTrue(ShadowToast.showedToast("no image"));
		// No upload task is created for an image that fails to decode.
		assertNull(activity.uploadTask);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = MainActivityTest.DecodingMedia.class)
	public void uploadFailuresAreToasted() throws Exception {
		MainActivity activity = start();
		activity.findViewById(R.id.upButton).performClick();
		// Storage is not mounted yet, so the upload button only toasts.
		assertEquals("sdcard is required.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.findViewById(R.id.upButton).performClick();
		Intent pick = pickIntent(activity);
		Uri broken = Uri.parse("content://media/external/images/media/11");
		shadowOf(activity.getContentResolver()).registerInputStream(broken, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(broken));
		assertEquals("no image", ShadowToast.getTextOfLatestToast());
		assertNull(activity.uploadTask);
		ShadowToast.reset();
		// A result with no intent at all also ends in "no image".
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("no image", ShadowToast.getTextOfLatestToast());

		// Stopped before use(), so the properties point at a closed port and the upload cannot
		// connect.
		StubServer gone = new StubServer(0, "1.0");
		gone.stop();
		gone.use();
		try {
			Uri image = Uri.parse("content://media/external/images/media/9");
			shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg(40, 30)));
			shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
			awaitUpload(activity);
			assertEquals("file upload fail", ShadowToast.getTextOfLatestToast());
		} finally {
			stub.use();
		}
	}

	@Test
	public void higherStoreVersionAsksForUpdate() throws Exception {
		// The store reports 1.1 against the app's 1.0; the prompt cannot be cancelled, and
		// accepting it opens the market page and finishes the activity.
		StubServer newer = new StubServer(0, "1.1").use();
		try {
			MainActivity._chkVerData = "";
			MainActivity activity = start();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("app update", shadowOf(dialog).getTitle());
			assertFalse(shadowOf(dialog).isCancelable());
			clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
			Intent market = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=kr.bralevia.image_search", market.getDataString());
		} finally {
			newer.stop();
			stub.use();
		}
		// Cleared so that getLatestAlertDialog returns null unless a later start shows a new
		// dialog.
		ShadowAlertDialog.reset();
		MainActivity._chkVerData = "";
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		StubServer unnumbered = new StubServer(0, "Varies with device").use();
		// The socket never accepts, so the store request gets no answer, and start must still show
		// the layout.
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			MainActivity._chkVerData = "";
			start();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			MainActivity._chkVerData = "";
			System.setProperty(StubServer.STORE_PROPERTY, "http://127.0.0.1:" + stalled.getLocalPort() + "/");
			assertTrue(start().findViewById(R.id.searchText).isShown());
		} finally {
			unnumbered.stop();
			stub.use();
		}
	}

	@Test
	public void backKeyAsksBeforeExit() {
		MainActivity activity = start();
		MyApplication app = (MyApplication) activity.getApplication();
		// 5 makes both outcomes visible: Cancel keeps it, and Exit resets it to 0 and kills the
		// process.
		app.setAdViewCnt(5);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("Are you sure you want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(activity.isFinishing());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, app.getAdViewCnt());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// Calling onKeyDown directly shows the same exit dialog as a dispatched key.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, app.getAdViewCnt());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void eachPauseCountsAnAdView() {
		MyApplication app = (MyApplication) application();
		// The application starts each test at 0, and each of the two pauses adds one.
		Robolectric.buildActivity(MainActivity.class).setup().pause().resume().pause();
		assertEquals(2, app.getAdViewCnt());
	}

	@Test
	public void jsonParserReadsResultOrGivesEmpty() {
		MainActivity activity = start();
		// The value under "result" is returned; a missing key or text that is not JSON gives "".
		assertEquals("https://example.org/r", activity.jsonParser("{\"result\":\"https://example.org/r\"}"));
		assertEquals("", activity.jsonParser("{\"other\":1}"));
		assertEquals("", activity.jsonParser("<html>"));
	}
}
