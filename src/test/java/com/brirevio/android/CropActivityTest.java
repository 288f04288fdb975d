package com.brirevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.brirevio.android.crop.CropActivity;
import com.brirevio.android.crop.CropImageView;
import com.brirevio.android.crop.HighlightView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The crop screen as TitleActivity.toCrop starts it: an 800 x 600 JPEG, red left half and blue
 * right half, decoded with sample size 4 into a 200 x 150 preview on the 320 x 470 screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
	private File source;
	private String output;
	private CropActivity activity;
	private CropImageView view;

	@Before
	public void setUp() throws Exception {
		TestSupport.startApp();
		// Loads OpenCV before the crop screen starts, as TestSupport.cropped does for the filter
		// screens.
		OpenCVLoader.initDebug();
		source = TestSupport.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/src.jpg"),
				TestSupport.halves(800, 600));
	}

	private void start() throws Exception {
		// A new name on every start, so a file from an earlier start in the same test can neither
		// satisfy save() nor fail backCancels.
		String out = new File(Environment.getExternalStorageDirectory(), "Pictures/cropped" + System.nanoTime() + ".jpg").getPath();
		// The 1:1 aspect goes into Global as well as the extras; the presets test reads Global.a
		// and Global.b back after each press.
		Global.a = Global.b = 1;
		start(new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
				.putExtra("image-path", source.getPath()).putExtra("p1", source.getPath()).putExtra("p2", out)
				.putExtra("aspectX", 1).putExtra("aspectY", 1));
	}

	/** The crop screen started with this intent (TitleActivity's, or one made as toCrop makes it). */
	private void start(Intent intent) throws Exception {
		output = intent.getStringExtra("p2");
		// The Pictures folder may not exist in a fresh sandbox, and the screen writes the output
		// there.
		new File(output).getParentFile().mkdirs();
		activity = Robolectric.buildActivity(CropActivity.class, intent).setup().visible().get();
		view = activity.findViewById(R.id.cimagev);
		// The frame exists only after the looper has run, and every helper below reads the single
		// frame at index 0.
		TestSupport.idleUntil(() -> view.mHighlightViews.size() == 1);
	}

	private HighlightView frameView() {
		return view.mHighlightViews.get(0);
	}

	private Rect frame() {
		return frameView().getCropRect();
	}

	private Bitmap preview() {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Runs a button's handler and waits for the frame it rebuilds. */
	private void press(Runnable button) throws Exception {
		HighlightView old = frameView();
		button.run();
		// Waiting on size alone could pass at once on the old frame; only a new object shows that
		// the rebuild has run.
		TestSupport.idleUntil(() -> view.mHighlightViews.size() == 1 && frameView() != old);
	}

	/** A touch on the view at the picture point (px, py), mapped through the image matrix. */
	private void touch(int action, float px, float py) {
		float[] at = {px, py};
		// Test coordinates are pixels of the 200 x 150 preview; the image matrix turns them into
		// view coordinates.
		view.getImageMatrix().mapPoints(at);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0], at[1], 0));
	}

	/** Done: the written picture. */
	private Bitmap save() {
		// The file is decoded as soon as onSaveClicked returns, so the save must have finished by
		// then.
		activity.onSaveClicked(null);
		Bitmap saved = BitmapFactory.decodeFile(output);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(output, shadowOf(activity).getResultIntent().getStringExtra("data"));
		assertTrue(activity.isFinishing());
		return saved;
	}

	/** Whether the pixel at the fractions (fx, fy) of the picture is mostly red / mostly blue. */
	private static boolean red(Bitmap b, double fx, double fy) {
		// Fractions must stay below 1 or getPixel leaves the picture; the 200 / 60 bounds allow
		// for JPEG colour drift.
		int c = b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
		return Color.red(c) > 200 && Color.blue(c) < 60;
	}

	private static boolean blue(Bitmap b, double fx, double fy) {
		int c = b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
		return Color.blue(c) > 200 && Color.red(c) < 60;
	}

	@Test
	public void cropShowsTheDefaultFrameAndSavesItsRegion() throws Exception {
		start();
		assertEquals(200, preview().getWidth());
		assertEquals(150, preview().getHeight());
		// A 120 x 120 square centred in 200 x 150: (200 - 120) / 2 = 40 and (150 - 120) / 2 = 15.
		assertEquals(new Rect(40, 15, 160, 135), frame());
		TestSupport.screenshot(activity, "crop");

		Bitmap saved = save();
		// The square output size of countScale: the screen width, as the memory class is the large one.
		assertEquals(Global.optimalWidthAndHeight, saved.getWidth());
		assertEquals(Global.optimalWidthAndHeight, saved.getHeight());
		// 320 is the screen width.
		assertEquals(320, saved.getWidth());
		// The frame is x 160..638 of the 800 wide source: red up to 400, blue after.
		assertTrue(red(saved, 0.05, 0.5) && red(saved, 0.45, 0.5));
		assertTrue(blue(saved, 0.55, 0.5) && blue(saved, 0.95, 0.5));
	}

	@Test
	public void presetsAndFlipGiveTheFrameItsAspect() throws Exception {
		start();
		Runnable[] presets = {() -> activity.scale65(null), () -> activity.scale43(null), () -> activity.scale85(null),
				() -> activity.scale11(null)};
		int[][] aspects = {{5, 6}, {3, 4}, {5, 8}, {1, 1}};
		for (int i = 0; i < presets.length; i++) {
			press(presets[i]);
			int x = aspects[i][0], y = aspects[i][1];
			// Compared cross-multiplied, so 5:6 with width 100 and height 120 checks 100 * 6 ==
			// 120 * 5 without integer division.
			assertEquals(x + ":" + y, frame().width() * y, frame().height() * x);
			assertEquals(120, frame().height());
			assertEquals(x, Global.a);
			assertEquals(y, Global.b);
		}
		press(() -> activity.scaleCustom(null));
		// Free restores the default square, and 0:0 in Global marks no fixed aspect.
		assertEquals(new Rect(40, 15, 160, 135), frame());
		assertEquals(0, Global.a);
		assertEquals(0, Global.b);
		// Free: pulling the bottom edge up 20 shrinks only the height, by 20 at each end.
		touch(MotionEvent.ACTION_DOWN, 100, 135);
		touch(MotionEvent.ACTION_MOVE, 100, 115);
		touch(MotionEvent.ACTION_UP, 100, 115);
		assertEquals(new Rect(40, 35, 160, 115), frame());

		press(() -> activity.scale43(null));
		press(() -> activity.rotateRect(null));
		// Flipped 4:3 keeps the 120 width and takes a height of 90, centred on y 75: 75 - 45 = 30
		// and 75 + 45 = 120.
		assertEquals(new Rect(40, 30, 160, 120), frame());
		assertEquals(4, Global.a);
		assertEquals(3, Global.b);
		// Flipped, the presets give their landscape form.
		press(() -> activity.scale65(null));
		// 6:5 at width 120 gives height 100: 75 - 50 = 25 and 75 + 50 = 125.
		assertEquals(new Rect(40, 25, 160, 125), frame());
		assertEquals(6, Global.a);
		assertEquals(5, Global.b);

		// A 6:5 frame saves as the screen width x 6/5 of it, lying down like the frame.
		Bitmap saved = save();
		// 320 * 6 / 5 = 384 wide by 320 high.
		assertEquals(384, saved.getWidth());
		assertEquals(320, saved.getHeight());
	}

	@Test
	public void rotateTurnsThePreviewAndTheSavedPicture() throws Exception {
		// After 1, 2, 3 quarter turns clockwise the red (left) half is on top, right, bottom.
		for (int turns = 1; turns <= 3; turns++) {
			start();
			for (int i = 0; i < turns; i++) {
				press(() -> activity.Rotate(null));
			}
			// Odd turns swap the preview to 150 x 200, where the square centres on (75, 100): x
			// 15..135 and y 40..160.
			boolean upright = turns % 2 == 0;
			assertEquals(upright ? 200 : 150, preview().getWidth());
			assertEquals(upright ? 150 : 200, preview().getHeight());
			assertEquals(upright ? new Rect(40, 15, 160, 135) : new Rect(15, 40, 135, 160), frame());
			Bitmap saved = save();
			// The output stays square at the screen width whatever the turn.
			assertEquals(320, saved.getWidth());
			assertEquals(320, saved.getHeight());
			String at = "turns " + turns;
			assertTrue(at, turns == 1 ? red(saved, 0.5, 0.05) && blue(saved, 0.5, 0.95)
					: turns == 2 ? blue(saved, 0.05, 0.5) && red(saved, 0.95, 0.5)
					: blue(saved, 0.5, 0.05) && red(saved, 0.5, 0.95));
		}
	}

	@Test
	public void exifRotatedPhotoShowsAndSavesTurned() throws Exception {
		ExifInterface exif = new ExifInterface(source.getPath());
		// Orientation 6 goes into the file before start(), so the screen meets the photo already
		// tagged.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		start();
		assertEquals(150, preview().getWidth());
		assertEquals(200, preview().getHeight());
		assertTrue(red(preview(), 0.5, 0.1) && blue(preview(), 0.5, 0.9));
		Bitmap saved = save();
		assertEquals(320, saved.getWidth());
		assertTrue(red(saved, 0.5, 0.05) && blue(saved, 0.5, 0.95));
	}

	@Test
	public void dragInsideTheFrameMovesItWithinThePicture() throws Exception {
		start();
		// (100, 75) is the frame's centre, inside it, so the drag moves the frame instead of
		// resizing it.
		touch(MotionEvent.ACTION_DOWN, 100, 75);
		// 20 picture pixels left and 10 down.
		touch(MotionEvent.ACTION_MOVE, 80, 85);
		// 40 - 20 = 20 and 15 + 10 = 25; the 120 x 120 size is kept.
		assertEquals(new Rect(20, 25, 140, 145), frame());
		// Further than the picture allows: stops at its left edge.
		touch(MotionEvent.ACTION_MOVE, 0, 85);
		touch(MotionEvent.ACTION_UP, 0, 85);
		// Clamped at x 0 with the width unchanged; y keeps the last valid move.
		assertEquals(new Rect(0, 25, 120, 145), frame());

		// Saved from x 0..478 of the source: red up to 400 (84%), then blue.
		Bitmap saved = save();
		assertTrue(red(saved, 0.05, 0.5) && red(saved, 0.78, 0.5));
		assertTrue(blue(saved, 0.9, 0.5));
	}

	/** Free frames of other shapes, from the start screen on: the picture, the wide screen and its re-crop. */
	@Test
	public void freeFrameRatioReachesThePictureAndTheWideScreen() throws Exception {
		// The MediaStore photo is what the start screen's tile 0 opens.
		TestSupport.addPhoto("a.jpg", 800, 600, Color.RED, 1000);
		ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
		int screenWidth = title.get().getResources().getDisplayMetrics().widthPixels;
		// An edge of the 120 x 120 free frame dragged from one picture point to another: the
		// bottom one up (wider than tall), the right one far in (over twice as tall), a little in.
		float[][] drags = {{100, 135, 100, 115}, {160, 75, 128, 75}, {160, 75, 155, 75}};
		// Each edge pull moves both opposite edges: 160 to 128 gives 72..128, a frame 56 wide and
		// 120 tall.
		Rect[] frames = {new Rect(40, 35, 160, 115), new Rect(72, 15, 128, 135), new Rect(45, 15, 155, 135)};
		for (int i = 0; i < drags.length; i++) {
			IntentForResult crop = TitleActivityTest.click(title.get(), 0);
			start(crop.intent);
			press(() -> activity.scaleCustom(null));
			touch(MotionEvent.ACTION_DOWN, drags[i][0], drags[i][1]);
			touch(MotionEvent.ACTION_MOVE, drags[i][2], drags[i][3]);
			touch(MotionEvent.ACTION_UP, drags[i][2], drags[i][3]);
			assertEquals(frames[i], frame());
			Bitmap saved = save();
			// The saved picture keeps the frame's shape to within 0.005.
			assertEquals((double) frames[i].width() / frames[i].height(), (double) saved.getWidth() / saved.getHeight(), 0.005);

			// An OK crop result on the start screen starts the wide screen.
			IntentForResult screen = result(title, crop, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
			assertEquals(WideFilterActivity.class.getName(), screen.intent.getComponent().getClassName());
			WideFilterActivity wide = Robolectric.buildActivity(WideFilterActivity.class, screen.intent).setup().get();
			// The wide screen's GL view takes the screen width at the saved picture's aspect,
			// allowing 1 pixel for rounding.
			assertEquals(screenWidth * saved.getHeight() / saved.getWidth(), wide.gl.getLayoutParams().height, 1);
			wide.crop();
			IntentForResult recrop = result(title, screen, Activity.RESULT_OK, shadowOf(wide).getResultIntent());
			// A cancelled re-crop takes the start screen back to the wide screen.
			IntentForResult reopened = result(title, recrop, Activity.RESULT_CANCELED, null); // Back on the crop screen
			assertEquals(WideFilterActivity.class.getName(), reopened.intent.getComponent().getClassName());
		}
	}

	/** A result reaching the paused start screen, which then resumes; returns what it started. */
	private static IntentForResult result(ActivityController<TitleActivity> title, IntentForResult started, int code, Intent data) {
		// The start screen is paused while another screen is in front, so the result arrives
		// between pause and resume, as on a device.
		title.pause();
		shadowOf(title.get()).receiveResult(started.intent, code, data);
		title.resume();
		return TitleActivityTest.next(title.get());
	}

	@Test
	public void backCancels() throws Exception {
		start();
		activity.Back(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// Cancel writes no file; the fresh name from start() keeps this check from seeing an older
		// one.
		assertFalse(new File(output).exists());
	}

	@Test
	public void storageToastWhenStorageIsMissingOrFull() {
		Activity screen = Robolectric.setupActivity(Activity.class);
		CropActivity.showStorageToast(screen, 3);
		// Any code other than NO_STORAGE_ERROR and 0 shows no toast.
		assertNull(ShadowToast.getLatestToast());
		CropActivity.showStorageToast(screen, CropActivity.NO_STORAGE_ERROR);
		assertEquals("No storage card", ShadowToast.getTextOfLatestToast());
		CropActivity.showStorageToast(screen, 0);
		assertEquals("Not enough space", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
		CropActivity.showStorageToast(screen, CropActivity.NO_STORAGE_ERROR);
		// With the card still being checked, the same code gives a different text.
		assertEquals("Preparing card", ShadowToast.getTextOfLatestToast());
		// Three toasts in all confirms that code 3 added none.
		assertEquals(3, ShadowToast.shownToastCount());
	}
}
