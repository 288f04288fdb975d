package com.brirevio.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import org.opencv.core.Mat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The picture on a filter screen: shows it through the current filter on a GLSurfaceView, and
 * saves it through that filter to the pictures folder.
 */
public class GLImage {

	public interface OnPictureSavedListener {
		void onPictureSaved(Uri uri);
	}

	private final Context mContext;
	private final GLImageRenderer mRenderer;
	private GLSurfaceView mGlSurfaceView;
	private GLImageFilter mFilter;
	private Bitmap mCurrentBitmap;

	public GLImage(Context context) {
		mContext = context;
		mFilter = new GLImageFilter();
		mRenderer = new GLImageRenderer(mFilter);
	}

	public void setGLSurfaceView(GLSurfaceView view) {
		mGlSurfaceView = view;
		// Must come before setRenderer, which creates the GL thread with this client version.
		mGlSurfaceView.setEGLContextClientVersion(2);
		mGlSurfaceView.setRenderer(mRenderer);
		// Frames are drawn only on requestRender, so every change below asks for one.
		mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGlSurfaceView.requestRender();
	}

	public void requestRender() {
		if (mGlSurfaceView != null) {
			mGlSurfaceView.requestRender();
		}
	}

	public void setFilter(GLImageFilter filter) {
		mFilter = filter;
		// The renderer swaps filters at its next frame, on the GL thread.
		mRenderer.setFilter(mFilter);
		requestRender();
	}

	/**
	 * Takes the picture as Highgui.imread gives it: 8-bit BGR. The colours go in as ARGB ints, so
	 * that they do not depend on how the platform lays out a bitmap's bytes (RGBA on Android, BGRA
	 * in Robolectric's native graphics).
	 */
	public void setImage(Mat bgr) {
		int width = bgr.cols();
		int height = bgr.rows();
		// The Mat must hold 8-bit, 3-channel, continuous pixels: width * height * 3 bytes.
		byte[] bytes = new byte[width * height * 3];
		bgr.get(0, 0, bytes);
		int[] colors = new int[width * height];
		// Bytes B, G, R at j become one ARGB int; for example 0x10, 0x20, 0x30 gives 0xff302010.
		for (int i = 0, j = 0; i < colors.length; i++, j += 3) {
			colors[i] = 0xff000000 | (bytes[j + 2] & 0xff) << 16 | (bytes[j + 1] & 0xff) << 8 | (bytes[j] & 0xff);
		}
		setImage(Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888));
	}

	public void setImage(File file) {
		setImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
	}

	private void setImage(Bitmap bitmap) {
		// Releases the previous bitmap first and queues its texture for deletion.
		recycleImage();
		mCurrentBitmap = Global.hack.hack(bitmap);
		mRenderer.setImageBitmap(mCurrentBitmap);
		requestRender();
	}

	/**
	 * Turns the preview by n quarter turns; 4 (and 0) is no turn.
	 */
	public void setRotationSurface(int n) {
		// n must not be negative: -1 % 4 is -1 and the index throws. n = 5 gives ROTATION_90.
		mRenderer.setRotation(GLImageRenderer.Rotation.values()[n % 4], false);
		requestRender();
	}

	public void recycleImage() {
		if (mCurrentBitmap != null) {
			Global.hack.free(mCurrentBitmap);
			mCurrentBitmap = null;
			mRenderer.deleteImage();
		}
	}

	/**
	 * Off the main thread: renders the picture through the current filter, turns it by
	 * Global.rotation, draws the caption when there is one, and writes the JPEG as
	 * Pictures/folderName/fileName, registered with the MediaStore. The listener then gets the
	 * picture's uri on the main thread.
	 */
	public void saveToPictures(final String folderName, final String caption, final String fileName,
			final OnPictureSavedListener listener) {
		// Taken now, so that later changes on the screen do not affect this save.
		final Bitmap source = mCurrentBitmap;
		final GLImageFilter filter = mFilter;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread("GLImageSave") {
			@Override
			public void run() {
				Bitmap picture = renderOffscreen(source, filter);
				// The preview's context builds the filter's program again at its next frame.
				mRenderer.setFilter(filter);
				requestRender();
				// Global.rotation is read on this thread when the render is done.
				picture = turn(picture, Global.rotation);
				if (caption != null) {
					drawCaption(picture, caption);
				}
				final Uri uri = insertJpeg(folderName, fileName, picture);
				// The listener is called on the main thread even when the uri is null.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPictureSaved(uri);
					}
				});
			}
		}.start();
	}

	/**
	 * Draws source through filter into a pixel buffer of its size and reads it back. The read
	 * buffer starts as a copy of source, so where the driver reads nothing the picture stays as it
	 * was.
	 */
	private static Bitmap renderOffscreen(Bitmap source, GLImageFilter filter) {
		int width = source.getWidth();
		int height = source.getHeight();
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// The major and minor versions go to version[0] and version[1].
		EGL14.eglInitialize(display, version, 0, version, 1);
		int[] configAttribs = {
				EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Takes the first matching config; the size of the pbuffer comes from the source.
		EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0);
		EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
				new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
		EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
				new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
		// From here on, GLES20 calls on this thread go to the pbuffer.
		EGL14.eglMakeCurrent(display, surface, surface, context);

		GLImageRenderer renderer = new GLImageRenderer(filter);
		// The renderer is driven by hand, without a GLSurfaceView; the GL10 arguments are unused.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, width, height);
		// Both calls are queued and run at the onDrawFrame below, before the draw.
		renderer.setImageBitmap(source);
		renderer.setRotation(GLImageRenderer.Rotation.NORMAL, true);
		renderer.onDrawFrame(null);
		// Four bytes a pixel in RGBA; 100 x 50 pixels take 20000 bytes.
		ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
		source.copyPixelsToBuffer(pixels);
		// copyPixelsToBuffer moved the position to the end; the read must start at the front.
		pixels.rewind();
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		renderer.deleteImage();
		// A second frame runs the queued texture deletion while this context is still current.
		renderer.onDrawFrame(null);
		// The filter's program lives in this context; it must go before the context is destroyed.
		filter.destroy();

		// The context is released from this thread before the surface and context are destroyed.
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(display, surface);
		EGL14.eglDestroyContext(display, context);

		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// copyPixelsFromBuffer reads from the current position.
		pixels.rewind();
		picture.copyPixelsFromBuffer(pixels);
		return picture;
	}

	private static Bitmap turn(Bitmap picture, GLImageRenderer.Rotation rotation) {
		if (rotation == GLImageRenderer.Rotation.NORMAL) {
			// For NORMAL the same bitmap comes back; otherwise the argument is recycled and must
			// not be used again.
			return picture;
		}
		Matrix matrix = new Matrix();
		// Ordinals 1, 2 and 3 give 90, 180 and 270 degrees.
		matrix.postRotate(90 * rotation.ordinal());
		Bitmap turned = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
		picture.recycle();
		return turned;
	}

	/**
	 * The caption as the preview shows it: white Lobster text, centred on a dark band at the
	 * bottom.
	 */
	private static void drawCaption(Bitmap picture, String caption) {
		Canvas canvas = new Canvas(picture);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Global.font_lobster);
		// Text height follows the picture width: 1400 pixels wide gives 100-pixel text.
		paint.setTextSize(picture.getWidth() / 14f);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// The band is 1.6 text heights; ascent is negative, so descent - ascent is the full
		// height.
		float bandHeight = (metrics.descent - metrics.ascent) * 1.6f;
		Paint band = new Paint();
		band.setColor(Color.argb(128, 0, 0, 0));
		canvas.drawRect(0, picture.getHeight() - bandHeight, picture.getWidth(), picture.getHeight(), band);
		paint.setColor(Color.WHITE);
		// Centres the text in the band. With ascent -80 and descent 20, the band is 160 tall and
		// the baseline sits at height - 50.
		float baseline = picture.getHeight() - bandHeight / 2 - (metrics.ascent + metrics.descent) / 2;
		canvas.drawText(caption, picture.getWidth() / 2f, baseline, paint);
	}

	/**
	 * Registers the JPEG with the MediaStore and writes it through the new row. The screens announce
	 * the picture as Pictures/folderName/fileName; where the MediaStore keeps the row's file
	 * elsewhere (it may add a suffix to the name, and Robolectric's provider keeps its files under
	 * another root), the picture is written to the announced path as well.
	 */
	private Uri insertJpeg(String folderName, String fileName, Bitmap picture) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		// The picture is recycled here; only the JPEG bytes are used below.
		picture.recycle();
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName);
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		File announced = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				folderName + "/" + fileName);
		try {
			OutputStream out = resolver.openOutputStream(uri);
			out.write(jpeg.toByteArray());
			out.close();
			// A missing DATA path never equals the announced one, so the copy is then written.
			if (!announced.getAbsolutePath().equals(dataPath(resolver, uri))) {
				announced.getParentFile().mkdirs();
				FileOutputStream copy = new FileOutputStream(announced);
				copy.write(jpeg.toByteArray());
				copy.close();
			}
		} catch (IOException e) {
			// A failed write is only logged; the uri is still returned.
			Log.w(GraphicApp.APP_NAME, e);
		}
		return uri;
	}

	/**
	 * Null when the query gives no cursor or no row.
	 */
	private static String dataPath(ContentResolver resolver, Uri uri) {
		Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
