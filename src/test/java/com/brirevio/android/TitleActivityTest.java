/*
 * Drives TitleActivity under Robolectric by putting photos into the media provider, building the
 * activity, and then clicking the strip, pressing panel buttons and keys, and delivering activity
 * results. Each test checks the intents the activity starts and the Global fields it leaves
 * behind. Global is static state, so a test sets Global fields just before delivering a result, in
 * place of the screens TitleActivity opens. Each started intent is read once through next, which
 * pops it, so a null from next means nothing more was started.
 */
package com.brirevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirevio.android.crop.CropActivity;
import com.brirevio.android.ui.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

	@Before
	public void setUp() {
		// Runs before every test so that each one starts from the app state TestSupport sets up.
		TestSupport.startApp();
	}

	@Test
	public void stripShowsNewestPhotosFirst() throws Exception {
		// The photos are added out of date order, with the last argument 1000, 3000 and 2000, so
		// the strip's order can only come from that value and not from insertion order.
		Uri oldest = TestSupport.addPhoto("a.jpg", 200, 100, Color.RED, 1000);
		Uri newest = TestSupport.addPhoto("c.jpg", 100, 200, Color.BLUE, 3000);
		Uri middle = TestSupport.addPhoto("b.jpg", 150, 150, Color.GREEN, 2000);
		TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().visible().get();
		HorizontalListView strip = activity.findViewById(R.id.HLV);
		// The strip has 1000 slots even with three photos, so slots past the last photo exist but
		// start nothing, as the click on slot 5 shows.
		assertEquals(1000, strip.getAdapter().getCount());
		// Idles until the third slot's image is no longer 64 pixels wide, so the screenshot is
		// taken after its picture has changed.
		TestSupport.idleUntil(() -> ((ImageView) strip.getChildAt(2).findViewById(R.id.imageHoriz)).getDrawable().getIntrinsicWidth() != 64);
		TestSupport.screenshot(activity, "title");
		Uri[] expected = {newest, middle, oldest};
		for (int i = 0; i < expected.length; i++) {
			// Slot i must open the crop screen with the data path of the i-th newest photo.
			assertEquals(TestSupport.dataPath(expected[i]), click(activity, i).intent.getStringExtra("image-path"));
		}
		assertNull(click(activity, 5));
	}

	@Test
	public void stripKeepsOnlyTheThousandNewest() {
		// 1001 rows with dates 1000 to 2000, so paths[1000] is the newest, paths[1] is the
		// thousandth newest, and paths[0] must be dropped from the strip.
		String[] paths = new String[1001];
		for (int i = 0; i < paths.length; i++) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".jpg");
			row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
			row.put(MediaStore.Images.Media.DATE_TAKEN, 1000L + i);
			paths[i] = TestSupport.dataPath(RuntimeEnvironment.getApplication().getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
		}
		TitleActivity activity = start();
		assertEquals(paths[1000], click(activity, 0).intent.getStringExtra("image-path"));
		assertEquals(paths[1], click(activity, 999).intent.getStringExtra("image-path"));
	}

	@Test
	public void stripPhotoGoesThroughSquareCropToFilterScreen() throws Exception {
		Uri photo = TestSupport.addPhoto("a.jpg", 120, 80, Color.RED, 1000);
		TitleActivity activity = start();
		IntentForResult crop = click(activity, 0);
		// A strip photo is always cropped square: the aspect extras and Global.a:b are 1:1,
		// whatever its 120 x 80 size.
		assertCrop(crop, TestSupport.dataPath(photo), 1, 1);
		assertEquals(TestSupport.dataPath(photo), Global.fullFile.getPath());
		// A successful crop result with an empty intent is enough to open the square filter screen
		// with data 1.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertScreen(next(activity), FilterActivity.class, 1);
	}

	@Test
	public void filterScreenFollowsTheAspect() throws Exception {
		TestSupport.addPhoto("a.jpg", 120, 80, Color.RED, 1000);
		TitleActivity activity = start();
		IntentForResult screen = null;
		// Both a 3:4 preset and the 0:0 custom value send the next screen to WideFilterActivity,
		// so only 1:1 leads to FilterActivity.
		for (int[] aspect : new int[][]{{3, 4}, {0, 0}}) { // a crop preset; scaleCustom sets 0:0
			IntentForResult crop = click(activity, 0);
			Global.a = aspect[0];
			Global.b = aspect[1];
			shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
			screen = next(activity);
			assertScreen(screen, WideFilterActivity.class, 1);
		}
		// a cancelled re-crop of a square screen reopens the square one
		Global.inCrop = true;
		// These Global fields stand for what a square filter screen leaves when its crop button is
		// used: a re-crop is under way and the last aspect was 1:1.
		Global.last_a = Global.last_b = 1;
		// A filter-screen result carrying data 1 starts a re-crop; cancelling that re-crop must
		// reopen the square screen with data 2 and put a:b back to 1:1.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("data", 1));
		shadowOf(activity).receiveResult(next(activity).intent, Activity.RESULT_CANCELED, null);
		assertScreen(next(activity), FilterActivity.class, 2);
		assertEquals(1, Global.a);
		assertEquals(1, Global.b);
	}

	@Test
	public void resultsThatCarryNothingStartNothing() throws Exception {
		TestSupport.addPhoto("a.jpg", 120, 80, Color.RED, 1000);
		TitleActivity activity = start();
		IntentForResult crop = click(activity, 0);
		// Kept so the test can show that a cancelled crop leaves the output file alone.
		File output = Global.file;
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null); // Back on the crop screen
		assertNull(next(activity));
		assertEquals(output, Global.file);
		activity.CameraRoll(null);
		// Pops the pick intent; the two results below, a cancel and an OK with no data, must start
		// nothing.
		IntentForResult pick = next(activity);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, null);
		activity.goToStandartCamera(null);
		shadowOf(activity).receiveResult(next(activity).intent, Activity.RESULT_CANCELED, null);
		// next pops in order, so this one null covers all three results above, the two gallery
		// results and the cancelled capture.
		assertNull(next(activity));
	}

	@Test
	public void galleryPickIsCroppedFromItsDataPath() throws Exception {
		Uri photo = TestSupport.addPhoto("a.jpg", 120, 80, Color.RED, 1000);
		TitleActivity activity = start();
		activity.CameraRoll(null);
		IntentForResult pick = next(activity);
		// The gallery is opened with ACTION_PICK on the external images URI, and the result's data
		// URI is turned back into a file path.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertCrop(next(activity), TestSupport.dataPath(photo), 1, 1);
		assertEquals(TestSupport.dataPath(photo), Global.fullFile.getPath());

		// A picked row with no file path, and one gone from the provider, start no crop.
		File output = Global.file;
		ContentValues noPath = new ContentValues();
		noPath.putNull(MediaStore.Images.Media.DATA);
		// Clears the DATA column so the same URI now has no file path; id 999 was never inserted,
		// so its lookup finds no row.
		RuntimeEnvironment.getApplication().getContentResolver().update(photo, noPath, null, null);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999)));
		assertNull(next(activity));
		assertEquals(output, Global.file);
	}

	@Test
	public void systemCameraPictureIsCroppedSquare() throws Exception {
		TitleActivity activity = start();
		activity.Camera(null);
		activity.goToStandartCamera(null);
		// Choosing the system camera hides the chooser panel at once, with no animation to wait
		// for.
		assertEquals(View.GONE, activity.findViewById(R.id.cameraBG).getVisibility());
		assertFalse(activity.camera_visible);
		IntentForResult capture = next(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		File picture = Global.file;
		// The camera app is told to write into Global.file, so the test writes the JPEG there
		// itself before delivering the result.
		assertEquals(Uri.fromFile(picture), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		TestSupport.writeJpeg(picture, TestSupport.halves(80, 60)); // the camera app writes it
		// A 3:4 aspect is left in Global on purpose; the capture result must still crop at 1:1 and
		// reset a:b.
		Global.a = 3;
		Global.b = 4;
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertCrop(next(activity), picture.getPath(), 1, 1);
		assertEquals(picture, Global.fullFile);
	}

	@Test
	public void cameraAboutAndMenuTogglePanels() {
		TitleActivity activity = start();
		View chooser = activity.findViewById(R.id.cameraBG), about = activity.findViewById(R.id.aboutBG);
		activity.Camera(null);
		assertEquals(View.VISIBLE, chooser.getVisibility());
		activity.Camera(null);
		// Hiding is animated, so visibility is only GONE after the looper has run past the
		// animation; showing is immediate.
		settle();
		assertEquals(View.GONE, chooser.getVisibility());
		activity.About(null);
		assertEquals(View.VISIBLE, about.getVisibility());
		activity.About(null);
		settle();
		assertEquals(View.GONE, about.getVisibility());
		// The menu key opens the about panel just like About, and a second press closes it.
		key(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(activity.about_visible);
		assertEquals(View.VISIBLE, about.getVisibility());
		key(activity, KeyEvent.KEYCODE_MENU);
		settle();
		assertEquals(View.GONE, about.getVisibility());
	}

	@Test
	public void backClosesAboutThenChooserThenLeaves() throws Exception {
		TitleActivity activity = start();
		View chooser = activity.findViewById(R.id.cameraBG), about = activity.findViewById(R.id.aboutBG);
		activity.Camera(null);
		activity.About(null);
		settle();
		TestSupport.screenshot(activity, "title_panels");
		// Back closes the top panel first: about before chooser, and only with both closed does it
		// finish the activity.
		key(activity, KeyEvent.KEYCODE_BACK);
		settle();
		assertEquals(View.GONE, about.getVisibility());
		assertEquals(View.VISIBLE, chooser.getVisibility());
		key(activity, KeyEvent.KEYCODE_BACK);
		settle();
		assertEquals(View.GONE, chooser.getVisibility());
		assertFalse(activity.isFinishing());
		key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void filterScreenCropRecropsFullSourceSwappedAndCancelReopensIt() throws Exception {
		Uri photo = TestSupport.addPhoto("a.jpg", 120, 80, Color.RED, 1000);
		TitleActivity activity = start();
		IntentForResult crop = click(activity, 0);
		// Stands for the 3:4 preset chosen on the crop screen, which picks the wide filter screen.
		Global.a = 3; // the 3:4 preset
		Global.b = 4;
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		IntentForResult screen = next(activity);
		// the wide screen's crop(): state into Global, then "data"=1 (it also sets a:b to 1:1; 3:4 here shows the swap)
		Global.inCrop = true;
		Global.lastFile = Global.file;
		Global.last_a = 3;
		Global.last_b = 4;
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("data", 1));
		IntentForResult recrop = next(activity);
		// The re-crop reuses the crop request code, uses the full source photo rather than the
		// cropped file, swaps the last 3:4 to 4:3, and writes to a new Global.file.
		assertEquals(crop.requestCode, recrop.requestCode);
		assertCrop(recrop, TestSupport.dataPath(photo), 4, 3);
		assertFalse(Global.file.equals(Global.lastFile));
		shadowOf(activity).receiveResult(recrop.intent, Activity.RESULT_CANCELED, null);
		// Cancelling the re-crop reopens the wide screen under its own request code with data 2
		// and restores a:b to the last 3:4.
		IntentForResult reopened = next(activity);
		assertEquals(screen.requestCode, reopened.requestCode);
		assertScreen(reopened, WideFilterActivity.class, 2);
		assertEquals(3, Global.a);
		assertEquals(4, Global.b);
		assertNull(next(activity));
	}

	@Test
	public void leavingFilterScreenReloadsStripAndResetsState() throws Exception {
		TestSupport.addPhoto("a.jpg", 120, 80, Color.RED, 1000);
		TitleActivity activity = start();
		shadowOf(activity).receiveResult(click(activity, 0).intent, Activity.RESULT_OK, new Intent());
		IntentForResult screen = next(activity);
		// Writes the cropped picture that FilterActivity loads when it is built from the screen
		// intent.
		File pending = TestSupport.writeJpeg(Global.file, TestSupport.halves(60, 60)); // the crop screen's output
		OpenCVLoader.initDebug(); // as the crop screen did
		FilterActivity filters = Robolectric.buildActivity(FilterActivity.class, screen.intent).setup().get();
		assertEquals(filters, Global.fAct);
		// Reads the bitmap the screen is showing through reflection, so that the test can check
		// afterwards that it was recycled.
		Bitmap shown = ReflectionHelpers.getField(ReflectionHelpers.getField(filters, "mGLImage"), "mCurrentBitmap");
		Global.lastFile = pending;
		// Sets every piece of state that leaving the filter screen must reset, and adds a newer
		// photo so the strip reload can be seen.
		Global.blurOn = Global.fromCamera = true;
		Global.camera_filter = 3;
		Uri added = TestSupport.addPhoto("b.jpg", 80, 120, Color.BLUE, 2000);
		// A cancelled filter screen deletes the pending lastFile, clears the file fields, resets
		// the flags, sets camera_filter to -1, recycles the shown bitmap and reloads the strip.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertNull(next(activity));
		assertFalse(pending.exists());
		assertNull(Global.file);
		assertNull(Global.fullFile);
		assertNull(Global.lastFile);
		assertFalse(Global.blurOn);
		assertFalse(Global.fromCamera);
		assertEquals(-1, Global.camera_filter);
		assertTrue(shown.isRecycled());
		// After the reload, slot 0 is the photo added with date 2000, newer than the first one.
		assertEquals(TestSupport.dataPath(added), click(activity, 0).intent.getStringExtra("image-path"));
	}

	private static TitleActivity start() {
		return Robolectric.buildActivity(TitleActivity.class).setup().get();
	}

	static IntentForResult next(Activity activity) {
		// Returns and removes the next activity started for a result, or null when none is left.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Clicks a strip slot; returns what that started, or null. */
	static IntentForResult click(TitleActivity activity, int position) {
		HorizontalListView strip = activity.findViewById(R.id.HLV);
		// The position is also passed as the item id, and the view is taken from the strip's
		// children by the same index.
		strip.performItemClick(strip.getChildAt(position), position, position);
		return next(activity);
	}

	private static void key(Activity activity, int code) {
		// Calls onKeyDown directly, so only the activity's own key handling is tested.
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** Lets the 300 ms hide animation end. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * The source path must arrive in both image-path and p1, and p2 must be the current
	 * Global.file, the crop's output. Missing aspect extras read as -1 and fail.
	 */
	private static void assertCrop(IntentForResult started, String source, int aspectX, int aspectY) {
		assertEquals(CropActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(source, started.intent.getStringExtra("image-path"));
		assertEquals(source, started.intent.getStringExtra("p1"));
		assertEquals(Global.file.getPath(), started.intent.getStringExtra("p2"));
		assertEquals(aspectX, started.intent.getIntExtra("aspectX", -1));
		assertEquals(aspectY, started.intent.getIntExtra("aspectY", -1));
		assertEquals(aspectX, Global.a);
		assertEquals(aspectY, Global.b);
	}

	private static void assertScreen(IntentForResult started, Class<?> screen, int data) {
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// A missing data extra reads as -1, so a screen started without it fails.
		assertEquals(data, started.intent.getIntExtra("data", -1));
	}
}
