/*
 * Opens WideFilterActivity at a 3:4 aspect on a 300 x 400 cropped picture and checks the screen's
 * wide-specific behaviour. The checks cover the preview height taken from the aspect, touch
 * positions scaled to that height, the filter strip toggle, and saving at the picture's own size.
 * Each test changes Global fields before building the screen or calling its handlers, because the
 * screen reads them from there.
 */
package com.brirevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the wide screen does differently from the square one, and one save. */
@RunWith(RobolectricTestRunner.class)
public class WideFilterActivityTest {

	private WideFilterActivity activity;
	private int width;

	@Before
	public void setUp() throws Exception {
		TestSupport.startApp();
		Global.a = 3;
		Global.b = 4;
		TestSupport.cropped(300, 400);
		activity = TestSupport.startScreen(WideFilterActivity.class, 1);
		// The display width is the base that every preview-size and touch-position check scales
		// from.
		width = activity.getResources().getDisplayMetrics().widthPixels;
	}

	@Test
	public void previewFollowsTheAspectAndFiltersTogglesTheStrip() throws Exception {
		// The preview is width × b / a high, so a 480-pixel-wide display would give 640.
		assertEquals(width * 4 / 3, activity.gl.getLayoutParams().height);
		assertEquals(width * 4 / 3, activity.gl.getHeight());
		View strip = activity.findViewById(R.id.filtersListView);
		View button = activity.findViewById(R.id.ImageFilters);
		// The centre pixel's colour tells whether the button is drawn in its open or closed state.
		int closed = centre(button);
		activity.Filters(null);
		TestSupport.settle();
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(R.drawable.filters_f_pressed, TestSupport.resId(button.getBackground()));
		assertNotEquals("the button shows the open strip", closed, centre(button));
		TestSupport.screenshot(activity, "wide_filters");
		activity.Filters(null);
		TestSupport.settle();
		assertEquals(View.GONE, strip.getVisibility());
		assertEquals(R.drawable.button_filters_f, TestSupport.resId(button.getBackground()));
		assertEquals(closed, centre(button));
	}

	@Test
	public void dragFocusIsAFractionOfThePreviewHeight() {
		activity.Blur(null);
		// posX is divided by the width, but posY by the preview height: 300 / (width × 4 / 3),
		// written here as 300 / width × 3 / 4.
		TestSupport.touch(activity.gl, MotionEvent.ACTION_MOVE, 150, 300);
		assertEquals(150f / width, activity.posX, 1e-6f);
		assertEquals(300f / width * 3 / 4, activity.posY, 1e-6f);
		GLImageFilter blur = TestSupport.field(activity, "mFilter");
		assertEquals(GLImageBlur.class, blur.getClass());
		// The blur filter is given the same vertical focus that the activity stores.
		assertEquals(activity.posY, (float) TestSupport.field(blur, "mY"), 1e-6f);

		// A pinch across the whole preview's height: its middle, and the radius of a height apart.
		float height = width * 4f / 3;
		// A two-finger move from the top edge to the bottom edge puts the focus at the midpoint,
		// 0.5, and sets the radius for a span of one preview height.
		TestSupport.touch(activity.gl, MotionEvent.ACTION_MOVE, 100, 0, 100, height);
		assertEquals(0.5f, activity.posY, 1e-6f);
		assertEquals(1.4f, activity.radius, 1e-3f);

		// Turned twice, a touch near the bottom edge is near the picture's top.
		activity.Rotate(null);
		// After two turns the picture is upside down, so a touch 10 pixels above the bottom maps
		// to 10 / height from the picture's top.
		activity.Rotate(null);
		TestSupport.touch(activity.gl, MotionEvent.ACTION_MOVE, 50, height - 10);
		assertEquals(10f / height, activity.posY, 1e-3f);
	}

	@Test
	public void saveWritesThePictureAtItsSize() throws Exception {
		// A 90° rotation left in Global must not swap the saved size, which must stay 300 x 400.
		Global.rotation = GLImageRenderer.Rotation.ROTATION_90; // left from an earlier save
		activity.Save(null);
		Bitmap saved = TestSupport.savedPicture(activity);
		assertEquals(300, saved.getWidth());
		assertEquals(400, saved.getHeight());
	}

	@Test
	public void customScaleSetsThePreviewHeight() throws Exception {
		// Setting a to 0 selects the custom scale, so the preview is customScale × width high.
		Global.a = 0;
		Global.customScale = 2;
		activity = TestSupport.startScreen(WideFilterActivity.class, 1);
		assertEquals(2 * width, activity.gl.getLayoutParams().height);
	}

	/** The colour at the middle of the view as it draws itself. */
	private static int centre(View view) {
		// Draws the view into an offscreen bitmap at its laid-out size, so the background drawable
		// is what gets sampled.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}
}
