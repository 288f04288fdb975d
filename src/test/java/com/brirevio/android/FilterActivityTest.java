/*
 * Robolectric tests of the filter screen, started with "data" 1 over a 320 x 240 red-left,
 * blue-right crop that setUp writes with Global.file and Global.fullFile set. They cover filter
 * tiles and the blur toggle, drag and pinch of the blur focus, the caption menu, saving and
 * sharing, the back and menu keys, and the hand-off to the crop screen and back. The crop tests
 * first put state into Global through Crop, then start a fresh screen that must read it back.
 * Global is reset before each test by TestSupport.startApp, so no state carries over from an
 * earlier test.
 */
package com.brirevio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

	/**
	 * Indexed by filter number: switchFilter(n) picks FILTERS[n], and filterClass builds "GLImage"
	 * + name, adding "Blur" for the blurred form; entry 0 is empty, so its blurred form is
	 * GLImageBlur.
	 */
	private static final String[] FILTERS = {"", "Vesta", "Georgia", "Sahara", "Polaroid", "Valencia",
			"Vintage", "Retro", "Luna", "Hera", "Fortuna", "Nata", "Diana", "Pixelate", "Sepia", "Grayscale",
			"She", "Mystery", "Foch", "Locky", "Toaster", "Quak"};
	/**
	 * Tile views in the same order as FILTERS, so TILES[n] is the tile for filter n.
	 */
	private static final int[] TILES = {R.id.bg_rel0, R.id.bg_rel1, R.id.bg_rel2, R.id.bg_rel3, R.id.bg_rel4,
			R.id.bg_rel5, R.id.bg_rel6, R.id.bg_rel7, R.id.bg_rel8, R.id.bg_rel9, R.id.bg_rel10, R.id.bg_rel11,
			R.id.bg_rel12, R.id.bg_rel13, R.id.bg_rel14, R.id.bg_rel15, R.id.bg_rel16, R.id.bg_rel17,
			R.id.bg_rel18, R.id.bg_rel19, R.id.bg_rel20, R.id.bg_rel21};

	private File picture;
	private FilterActivity activity;
	private int width;

	@Before
	public void setUp() throws Exception {
		TestSupport.startApp();
		picture = TestSupport.cropped(320, 240);
		activity = TestSupport.startScreen(FilterActivity.class, 1);
		// Touch coordinates are divided by this width on both axes, so focus values are expected
		// as pixels / width.
		width = activity.getResources().getDisplayMetrics().widthPixels;
	}

	@Test
	public void tileTapSelectsFilterAndMovesHighlight() {
		// At start filter 0's tile holds the highlight, and there is no earlier tile to check.
		assertHighlighted(0, -1);
		activity.findViewById(R.id.bg_rel5).performClick();
		GLImageFilter valencia = filter();
		assertEquals(GLImageValencia.class, valencia.getClass());
		assertHighlighted(5, 0);
		activity.findViewById(R.id.bg_rel5).performClick();
		// A second tap on the selected tile keeps the same filter object rather than building a
		// new one.
		assertSame("the same tile keeps its filter", valencia, filter());
		activity.findViewById(R.id.bg_rel14).performClick();
		assertEquals(GLImageSepia.class, filter().getClass());
		assertHighlighted(14, 5);
	}

	@Test
	public void everyFilterPlainAndBlurred() throws Exception {
		for (int n = 0; n < FILTERS.length; n++) {
			activity.switchFilter(n);
			assertEquals(filterClass(n, false), filter().getClass());
			// The loop walks the filters in order, so the tile that just lost the highlight is
			// always n - 1.
			assertHighlighted(n, n == 0 ? -1 : n - 1);
			activity.Blur(null);
			assertEquals(filterClass(n, true), filter().getClass());
			assertEquals(R.drawable.blur_pressed, image(R.id.ImageBlur));
			activity.Blur(null);
			assertEquals(filterClass(n, false), filter().getClass());
			assertEquals(R.drawable.button_blur, image(R.id.ImageBlur));
		}
		GLImageFilter quak = filter();
		// 22 is one past the last filter; the throw must leave filter 21 (Quak) selected and
		// highlighted.
		assertThrows(IllegalStateException.class, () -> activity.switchFilter(22));
		assertSame(quak, filter());
		assertEquals(21, activity.filter_n);
		assertHighlighted(21, 20);
	}

	@Test
	public void dragMovesFocusAndPinchSetsRadius() {
		touch(MotionEvent.ACTION_MOVE, 200, 240);
		// 0.5 is the default posX set by resetGlobal, so any change would mean the move was
		// handled.
		assertEquals("blur off: touches are ignored", 0.5f, activity.posX, 0f);

		activity.Valencia(null);
		activity.Blur(null);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 200, 240);
		assertFocus(200f / width, 240f / width, 2.2f);
		// A move to (230, 243) leaves the focus where it was, while the later move to (230, 280)
		// moves it.
		touch(MotionEvent.ACTION_MOVE, 230, 243);
		assertFocus(200f / width, 240f / width, 2.2f);
		touch(MotionEvent.ACTION_MOVE, 230, 280);
		assertFocus(230f / width, 280f / width, 2.2f);

		// Two fingers at (60, 100) and (260, 250): the focus goes to their midpoint (160, 175),
		// and the radius becomes 2.4 minus their distance over the width. The distance is 250 (a
		// 200, 150, 250 triangle), so a 320-wide screen gives 2.4 - 0.78125 = 1.61875.
		touch(MotionEvent.ACTION_MOVE, 60, 100, 260, 250);
		assertFocus(160f / width, 175f / width, 2.4f - 250f / width);
		touch(MotionEvent.ACTION_MOVE, 255, 245);
		assertFocus("a finger left from the pinch is ignored", 160f / width, 175f / width, 2.4f - 250f / width);

		activity.Rotate(null);
		// After a quarter turn a screen point (sx, sy) lands on the picture point (sy, width -
		// sx), so (100, 50) gives (50, width - 100).
		touch(MotionEvent.ACTION_MOVE, 100, 50);
		assertFocus("turned a quarter: the touch is mapped back onto the picture",
				50f / width, (width - 100f) / width, 2.4f - 250f / width);

		activity.Blur(null);
		activity.Blur(null);
		assertFocus("a new blur filter starts at the focus", 50f / width, (width - 100f) / width, 2.4f - 250f / width);
	}

	@Test
	public void captionMenuAndBox() throws Exception {
		View menu = activity.findViewById(R.id.popup_menu);
		View box = activity.findViewById(R.id.boxOfCaption);
		EditText input = activity.findViewById(R.id.caption);
		activity.Caption(null);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The spaces around "Hello" show that the caption text is trimmed.
		input.setText("  Hello  ");
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("Hello", ((TextView) activity.findViewById(R.id.captionTextView)).getText().toString());
		assertEquals(R.drawable.t_pressed, image(R.id.ImageT));
		TestSupport.settle();
		TestSupport.screenshot(activity, "filter_caption");

		activity.Ok(null);
		TestSupport.settle();
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.VISIBLE, box.getVisibility());

		activity.Caption(null);
		activity.Cancel(null);
		TestSupport.settle();
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(R.drawable.button_t, image(R.id.ImageT));
		assertEquals("a cancelled caption is not saved", "", input.getText().toString());

		input.setText("Again");
		assertEquals(View.VISIBLE, box.getVisibility());
		input.setText("");
		TestSupport.settle();
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void saveWritesTurnedCaptionedJpegThenShare() throws Exception {
		// The quarter turn makes the saved picture 240 x 320, with the red left half turned to the
		// top.
		activity.Rotate(null);
		((EditText) activity.findViewById(R.id.caption)).setText("Caption");
		activity.Save(null);
		// The progress bar shows at once, before savedPicture waits for the save to finish.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarSave).getVisibility());
		Bitmap saved = TestSupport.savedPicture(activity);
		TestSupport.screenshot(activity, "filter_saved");
		assertEquals(GLImageRenderer.Rotation.ROTATION_90, Global.rotation);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarSave).getVisibility());
		String path = ((TextView) activity.findViewById(R.id.wS)).getText().toString();
		assertTrue(path, path.matches(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/Graphic/\\d+\\.jpg"));

		assertEquals(240, saved.getWidth());
		assertEquals(320, saved.getHeight());
		// Each channel is only compared within 40 of the expected colour, since JPEG compression
		// shifts colours.
		assertColour(Color.RED, saved.getPixel(120, 40));
		assertColour(Color.BLUE, saved.getPixel(120, 200));
		// The bottom-left corner lies over blue, so low blue and red there show the caption band
		// darkens the picture.
		int band = saved.getPixel(3, 317);
		assertTrue("a darker band", Color.blue(band) < 180 && Color.red(band) < 60);
		boolean white = false;
		// The scan covers the bottom 30 rows, where the caption band is drawn, and looks for any
		// near-white pixel of its text.
		for (int x = 0; x < 240; x++) {
			for (int y = 290; y < 320; y++) {
				int p = saved.getPixel(x, y);
				white |= Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200;
			}
		}
		assertTrue("white caption text", white);

		activity.Share(null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(uri);
		// The shared uri must give back exactly the bytes of the file named in wS.
		try (InputStream shared = activity.getContentResolver().openInputStream(uri)) {
			assertArrayEquals("the uri holds the saved picture", Files.readAllBytes(new File(path).toPath()), shared.readAllBytes());
		}

		// Back with the saved panel open only hides the panel; the screen keeps running.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.saved_visible);
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.saveBG).getVisibility());
		activity.Exit(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unturnedPictureSavesUnturned() throws Exception {
		// A stale ROTATION_90 from an earlier save must be reset to NORMAL by a save without a
		// turn.
		Global.rotation = GLImageRenderer.Rotation.ROTATION_90; // left from an earlier save
		activity.Save(null);
		Bitmap saved = TestSupport.savedPicture(activity);
		assertEquals(GLImageRenderer.Rotation.NORMAL, Global.rotation);
		assertEquals(320, saved.getWidth());
		assertEquals(240, saved.getHeight());
	}

	@Test
	public void backClosesTheMenuThenTheScreen() {
		key(KeyEvent.KEYCODE_MENU);
		// The menu key shows the saved panel only after a picture has been saved.
		assertEquals("nothing saved yet", View.GONE, activity.findViewById(R.id.saveBG).getVisibility());
		activity.Caption(null);
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.menu_visible);
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cropKeepsStateAndTheNextScreenRestoresIt() throws Exception {
		FilterActivity old = cropWithState();
		assertEquals(old.posX, Global.posX, 0f);
		assertEquals(old.posY, Global.posY, 0f);
		assertEquals(old.radius, Global.radius, 0f);
		assertEquals(5, Global.filter);
		assertTrue(Global.blurOn);
		assertTrue(Global.inCrop);
		assertTrue(Global.isCaption);
		assertEquals("Hello", Global.caption);
		assertEquals(1, Global.last_a);
		assertEquals(1, Global.last_b);
		assertEquals(1, Global.a);
		assertEquals(1, Global.b);
		assertSame(picture, Global.lastFile);
		assertTrue(old.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(old).getResultCode());
		// The crop returns RESULT_OK with data 1, the filter screen's own start value.
		assertEquals(1, shadowOf(old).getResultIntent().getIntExtra("data", 0));

		// TitleActivity crops the full picture again into a new file.
		File recropped = TestSupport.writeJpeg(new File(picture.getParentFile(), "recropped.jpg"), TestSupport.halves(240, 240));
		// As after a new crop, Global.file names a new picture; with data 1 the screen must delete
		// the last crop and clear Global.lastFile.
		Global.file = recropped;
		activity = TestSupport.startScreen(FilterActivity.class, 1);
		assertRestored(old);
		assertFalse("the last crop is deleted", picture.exists());
		assertNull(Global.lastFile);
		assertSame(recropped, Global.file);
	}

	@Test
	public void cancelledCropReopensTheLastPicture() throws Exception {
		FilterActivity old = cropWithState();
		// A cancelled crop (data 2) leaves Global.file pointing at a file that was never written,
		// and the screen must fall back to Global.lastFile.
		Global.file = new File(picture.getParentFile(), "never-written.jpg");
		activity = TestSupport.startScreen(FilterActivity.class, 2);
		assertSame(picture, Global.file);
		assertTrue(picture.exists());
		assertRestored(old);
	}

	@Test
	public void withoutExtrasOrPictureTheScreenCloses() {
		Global.file = Global.fullFile = null;
		// Starting either with no picture files and data 1, or with no extras at all, finishes the
		// screen during setup.
		assertTrue(TestSupport.startScreen(FilterActivity.class, 1).isFinishing());
		assertTrue(Robolectric.buildActivity(FilterActivity.class).setup().get().isFinishing());
	}

	/**
	 * Picks Valencia, turns blur on, moves and pinches the focus, sets a caption with a trailing
	 * space, and plants last_a / last_b of 3, 4. It then presses Crop, which must save all of this
	 * to Global and reset last_a and last_b to 1.
	 */
	private FilterActivity cropWithState() {
		activity.findViewById(R.id.bg_rel5).performClick();
		activity.Blur(null);
		touch(MotionEvent.ACTION_MOVE, 200, 240);
		touch(MotionEvent.ACTION_MOVE, 60, 100, 260, 250);
		((EditText) activity.findViewById(R.id.caption)).setText("Hello ");
		Global.last_a = 3; // left from an earlier wide screen
		Global.last_b = 4;
		activity.Crop(null);
		return activity;
	}

	/**
	 * The restored screen must show the same blurred Valencia, focus, highlight, pressed blur icon
	 * and caption as the screen before the crop. It must also clear inCrop and register itself as
	 * Global.fAct.
	 */
	private void assertRestored(FilterActivity old) {
		assertEquals(GLImageValenciaBlur.class, filter().getClass());
		assertFocus(old.posX, old.posY, old.radius);
		assertHighlighted(5, 0);
		assertEquals(R.drawable.blur_pressed, image(R.id.ImageBlur));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.boxOfCaption).getVisibility());
		assertEquals("Hello", ((TextView) activity.findViewById(R.id.captionTextView)).getText().toString());
		assertEquals("Save reads the caption here", "Hello", ((EditText) activity.findViewById(R.id.caption)).getText().toString());
		assertFalse(Global.inCrop);
		assertSame(activity, Global.fAct);
	}

	private int image(int id) {
		return TestSupport.resId(((ImageView) activity.findViewById(id)).getDrawable());
	}

	private GLImageFilter filter() {
		return TestSupport.field(activity, "mFilter");
	}

	private static Class<?> filterClass(int n, boolean blurred) throws ClassNotFoundException {
		// For example, n = 5 blurred gives GLImageValenciaBlur, and n = 0 plain gives
		// GLImageFilter.
		String name = n == 0 && !blurred ? "Filter" : FILTERS[n] + (blurred ? "Blur" : "");
		return Class.forName("com.brirevio.android.GLImage" + name);
	}

	private void assertHighlighted(int tile, int previous) {
		// The selected tile's background is the bg_filter drawable, while the tile it took the
		// highlight from is set to a transparent ColorDrawable.
		assertEquals(R.drawable.bg_filter, TestSupport.resId(activity.findViewById(TILES[tile]).getBackground()));
		if (previous > -1) {
			Drawable background = activity.findViewById(TILES[previous]).getBackground();
			assertEquals(Color.TRANSPARENT, ((ColorDrawable) background).getColor());
		}
	}

	private void assertFocus(float x, float y, float radius) {
		assertFocus("", x, y, radius);
	}

	/** The screen's focus, and the blur filter's: the adjuster has handed it on. */
	private void assertFocus(String message, float x, float y, float radius) {
		assertEquals(message, x, activity.posX, 1e-6f);
		assertEquals(message, y, activity.posY, 1e-6f);
		assertEquals(message, radius, activity.radius, 1e-6f);
		GLImageFilter blur = filter();
		// The filter keeps its own copy of the focus in the private fields mX, mY and radius, read
		// here through reflection.
		assertEquals(message, x, (float) TestSupport.field(blur, "mX"), 1e-6f);
		assertEquals(message, y, (float) TestSupport.field(blur, "mY"), 1e-6f);
		assertEquals(message, radius, (float) TestSupport.field(blur, "radius"), 1e-6f);
	}

	private void touch(int action, float... xy) {
		// Each x, y pair in the list becomes one finger of a single event on the GL view.
		TestSupport.touch(activity.gl, action, xy);
	}

	private void key(int code) {
		// Both down and up are sent, as a real key press would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static void assertColour(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}
}
