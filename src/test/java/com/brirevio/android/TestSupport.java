package com.brirevio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared test helpers: Global's state back to its start values, photos in Robolectric's
 * MediaStore, waiting on the main looper, and pictures of screens.
 */
final class TestSupport {
	private TestSupport() {
	}

	/** Global's fields hold over from test to test in one sandbox: set them as at a first start. */
	static void resetGlobal() {
		// Cleared so the application's onCreate can configure the image loader again.
		ImageLoader.getInstance().destroy();
		Global.hack = null;
		Global.font_lobster = null;
		Global.graphApp = null;
		Global.file = Global.fullFile = Global.lastFile = null;
		Global.inCrop = false;
		Global.fAct = null;
		Global.wfAct = null;
		Global.camera_filter = -1;
		Global.cameraBlurOn = false;
		Global.blurOn = false;
		Global.filter = 0;
		// The focus starts at the picture's centre, and the radius at the 2.2 the filter tests
		// expect.
		Global.posX = 0.5f;
		Global.posY = 0.5f;
		Global.radius = 2.2f;
		Global.fromCamera = false;
		Global.titleActivity = null;
		Global.rotation = GLImageRenderer.Rotation.NORMAL;
		// A 1:1 aspect for the crop and the last crop.
		Global.a = Global.b = Global.last_a = Global.last_b = 1;
		Global.caption = "";
		Global.isCaption = false;
		Global.customScale = 1;
	}

	/** Runs the application's onCreate again on the fresh Global. */
	static void startApp() {
		resetGlobal();
		// Runs onCreate again on the existing application object; no new application is built.
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** A JPEG of one colour registered in DCIM/Camera; returns its MediaStore uri. */
	static Uri addPhoto(String name, int width, int height, int color, long dateTaken) throws IOException {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		// The file is written through the returned uri, so the row exists before its data.
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = resolver.openOutputStream(uri)) {
			solid(width, height, color).compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return uri;
	}

	/** The DATA column (the file path) of a MediaStore row. */
	static String dataPath(Uri uri) {
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
			// Assumes the row exists; on an empty cursor getString throws.
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	static File writeJpeg(File file, Bitmap picture) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/** A picture whose left half is red and right half blue. */
	static Bitmap halves(int width, int height) {
		Bitmap picture = solid(width, height, Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// Blue starts at width / 2, integer-divided: x 400 for 800.
		new Canvas(picture).drawRect(width / 2, 0, width, height, blue);
		return picture;
	}

	static Bitmap solid(int width, int height, int color) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		return picture;
	}

	/**
	 * The crop's output as TitleActivity and CropActivity leave it for a filter screen: the source in
	 * Global.fullFile, a width x height picture (left half red, right half blue) in Global.file,
	 * OpenCV loaded.
	 */
	static File cropped(int width, int height) throws IOException {
		File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
		// Separate nanoTime names for the source and the crop, with the same content in both.
		Global.fullFile = writeJpeg(new File(pictures, "full" + System.nanoTime() + ".jpg"), halves(width, height));
		Global.file = writeJpeg(new File(pictures, "cropped" + System.nanoTime() + ".jpg"), halves(width, height));
		OpenCVLoader.initDebug();
		return Global.file;
	}

	/** A filter screen as TitleActivity starts it: an Intent with "data" = data, set up and visible. */
	static <T extends Activity> T startScreen(Class<T> screen, int data) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("data", data);
		return Robolectric.buildActivity(screen, intent).setup().visible().get();
	}

	/** The value of a (private) field declared by the object's class or a superclass. */
	@SuppressWarnings("unchecked")
	static <V> V field(Object owner, String name) {
		// Searches from the object's own class up, so a field declared lower in the chain hides
		// one of the same name above it.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (V) field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/**
	 * After Save on a filter screen: waits for the saved panel, checks that the file named in wS
	 * starts as a JPEG does and returns it decoded.
	 */
	static Bitmap savedPicture(Activity screen) throws Exception {
		View panel = screen.findViewById(R.id.saveBG);
		idleUntil(() -> panel.getVisibility() == View.VISIBLE);
		File saved = new File(((TextView) screen.findViewById(R.id.wS)).getText().toString());
		byte[] head = new byte[3];
		try (FileInputStream in = new FileInputStream(saved)) {
			// A JPEG starts FF D8 FF; a file shorter than 3 bytes counts as not a JPEG.
			if (in.read(head) != 3 || (head[0] & 0xff) != 0xff || (head[1] & 0xff) != 0xd8 || (head[2] & 0xff) != 0xff) {
				throw new AssertionError(saved + " is not a JPEG");
			}
		}
		return BitmapFactory.decodeFile(saved.getPath());
	}

	/** One touch event on the view, with one finger for each x, y pair. */
	static void touch(View view, int action, float... xy) {
		// An odd trailing coordinate is dropped.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0; the action is passed as given, with no pointer index.
		MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// Recycled after dispatch, so the view must not keep the event.
		event.recycle();
	}

	/** The drawable resource a drawable was made from. */
	static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** Lets animations finish and layout run. */
	static void settle() {
		// Advances the looper's clock by 2 seconds and runs what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Wall-clock time, as the sleep lets background threads run between idles.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Draws the activity's window into target/<name>.png, to look at. */
	static void screenshot(Activity activity, String name) throws IOException {
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The target folder must already exist in the working directory.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
