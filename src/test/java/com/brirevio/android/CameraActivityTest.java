/*
 * Runs the camera screen under Robolectric, opened for a result the way the start screen opens it,
 * and checks the flow around it. The chosen filter and the blur switch set Global state and button
 * images. A picture leads through the crop to the filter screen with the matching filter. Back
 * cancels without a crop, and the choice carries over to the next camera. Pause releases the
 * camera device, which resume opens again. setUp keeps the start screen's request so that each
 * test can answer it with receiveResult.
 */
package com.brirevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirevio.android.crop.CropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	private TitleActivity title;
	private ShadowActivity.IntentForResult started;
	private ActivityController<CameraActivity> controller;
	private CameraActivity camera;

	/** The camera as the start screen's chooser opens it. */
	@Before
	public void setUp() {
		TestSupport.startApp();
		title = Robolectric.buildActivity(TitleActivity.class).setup().visible().get();
		title.goToCamera(null);
		// The intent of this request builds the camera here and later routes the camera's result
		// back to the start screen.
		started = shadowOf(title).getNextStartedActivityForResult();
		// Clearing the queue leaves getNextStartedActivity to return only what the delivered
		// results start.
		shadowOf(title).clearNextStartedActivities();
		controller = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().visible();
		camera = controller.get();
	}

	@Test
	public void pictureAndChoiceReachTheFilterScreen() throws Exception {
		choose(14);
		TestSupport.screenshot(camera, "camera");
		Spinner spinner = camera.findViewById(R.id.cameraFilter);
		TextView shown = (TextView) spinner.getSelectedView();
		assertEquals("Sepia", shown.getText().toString());
		int text = shown.getCurrentTextColor();
		int back = ((ColorDrawable) spinner.getBackground()).getColor();
		// The green channels of the text and the spinner background must differ by more than half
		// their 0 to 255 range for the choice to count as readable.
		assertTrue("the choice is readable", Math.abs(Color.green(text) - Color.green(back)) > 128);
		camera.TakePicture(null);
		assertTrue(Global.file.exists());
		assertTrue(Global.file.getPath().startsWith(TitleActivity.DIRECTORY + "/"));
		assertTrue(Global.fromCamera);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertTrue(camera.isFinishing());

		// The start screen crops the picture; the crop writes its JPEG to Global.file.
		File picture = Global.file;
		// Answering the camera's request with RESULT_OK makes the start screen open CropActivity
		// on the picture's path.
		shadowOf(title).receiveResult(started.intent, Activity.RESULT_OK, null);
		Intent crop = shadowOf(title).getNextStartedActivity();
		assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(picture.getPath(), crop.getStringExtra("image-path"));
		// A 240 x 240 JPEG built by TestSupport.halves is written to Global.file, where the crop
		// writes its output, before the crop's result is reported.
		TestSupport.writeJpeg(Global.file, TestSupport.halves(240, 240));
		// OpenCV is loaded before the crop's result is delivered, since that result leads on to
		// the filter screen.
		OpenCVLoader.initDebug();
		shadowOf(title).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Intent next = shadowOf(title).getNextStartedActivity();
		FilterActivity filters = Robolectric.buildActivity(FilterActivity.class, next).setup().visible().get();

		// Filter 14 with blur on yields GLImageSepiaBlur, in line with the Sepia shown in the
		// camera's spinner.
		assertEquals(GLImageSepiaBlur.class, TestSupport.field(filters, "mFilter").getClass());
		assertEquals(R.drawable.bg_filter, TestSupport.resId(filters.findViewById(R.id.bg_rel14).getBackground()));
		assertEquals(R.drawable.blur_pressed, TestSupport.resId(((ImageView) filters.findViewById(R.id.ImageBlur)).getDrawable()));
		// Global.fromCamera is false again once the filter screen is up, unlike right after the
		// picture.
		assertFalse(Global.fromCamera);
	}

	@Test
	public void backCancelsAndTheNextCameraKeepsTheChoice() {
		choose(3);
		// Back is sent as a down and up pair, the way a real key press arrives.
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		assertFalse(Global.fromCamera);
		shadowOf(title).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		// A cancelled camera must start nothing, so the queue cleared in setUp stays empty.
		assertNull("no crop after a cancelled camera", shadowOf(title).getNextStartedActivity());

		// A second camera built from the same intent shows filter 3 and blur on again, from the
		// Global state the first one left.
		CameraActivity again = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().visible().get();
		assertEquals(3, ((Spinner) again.findViewById(R.id.cameraFilter)).getSelectedItemPosition());
		assertEquals(R.drawable.blur_pressed, TestSupport.resId(((ImageView) again.findViewById(R.id.ImageBlur)).getDrawable()));
		again.Blur(null);
		assertFalse(Global.cameraBlurOn);
		assertEquals(R.drawable.button_blur, TestSupport.resId(((ImageView) again.findViewById(R.id.ImageBlur)).getDrawable()));
	}

	@Test
	public void pauseReleasesTheCamera() {
		Camera device = TestSupport.field(camera, "mCamera");
		assertNotNull(device);
		controller.pause();
		// The shadow camera reports the release done on pause, and the field stays null until
		// resume opens a new device.
		assertTrue(shadowOf(device).isReleased());
		assertNull(TestSupport.field(camera, "mCamera"));
		controller.resume();
		assertNotNull(TestSupport.field(camera, "mCamera"));
	}

	/** Filter n in the spinner, and blur on. */
	private void choose(int n) {
		((Spinner) camera.findViewById(R.id.cameraFilter)).setSelection(n);
		// Runs the pending main-looper work so that the spinner's selection reaches
		// Global.camera_filter before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, Global.camera_filter);
		camera.Blur(null);
		assertTrue(Global.cameraBlurOn);
		assertEquals(R.drawable.blur_pressed, TestSupport.resId(((ImageView) camera.findViewById(R.id.ImageBlur)).getDrawable()));
	}
}
