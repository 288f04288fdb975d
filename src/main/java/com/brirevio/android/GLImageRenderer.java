/*
 * Renders one image texture through a GLImageFilter onto the current surface. GLSurfaceView calls
 * the three Renderer methods on its GL thread, and GLImage calls them directly on a pbuffer
 * context for saving. The setters may run on any thread: each appends a task to mRunOnDraw, and
 * onDrawFrame runs the tasks in order before drawing. For example, setImageBitmap followed by
 * deleteImage leaves no texture, and a filter swap done before onSurfaceCreated would act on a
 * program that was never built.
 */
package com.brirevio.android;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the image texture through the current filter, turned by the current rotation. Work that
 * needs the GL context (a new filter, a new image) is queued and done at the next frame.
 */
public class GLImageRenderer implements GLSurfaceView.Renderer {

	/**
	 * Quarter turns of the picture, clockwise.
	 */
	public enum Rotation {
		/**
		 * Declaration order matters: the ordinal picks the TEXTURE row here and is multiplied by
		 * 90 degrees in GLImage.turn.
		 */
		NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
	}

	/**
	 * glGenTextures never returns a negative name, so -1 cannot collide with a real texture.
	 */
	private static final int NO_IMAGE = -1;
	/**
	 * Bottom left, bottom right, top left, top right in clip space, the order a triangle strip
	 * needs to cover the whole viewport.
	 */
	private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
	/**
	 * Texture coordinates for the corners of CUBE (bottom left, bottom right, top left, top right),
	 * one row a rotation.
	 */
	private static final float[][] TEXTURE = {
			{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f},
			{1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f},
			{1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f},
			{0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f},
	};

	private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
	private final FloatBuffer mCubeBuffer = floatBuffer(CUBE);
	/**
	 * Starts as the NORMAL row; setRotation later overwrites it in place on the GL thread.
	 */
	private final FloatBuffer mTextureBuffer = floatBuffer(TEXTURE[0]);
	private GLImageFilter mFilter;
	private int mTextureId = NO_IMAGE;
	/**
	 * Stored so that setFilter can restore the viewport after swapping programs.
	 */
	private int mOutputWidth, mOutputHeight;

	public GLImageRenderer(GLImageFilter filter) {
		mFilter = filter;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		// A new context has no program yet, so the current filter is built here; without this,
		// onDraw would skip drawing because the filter is not initialised.
		mFilter.init();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		mOutputWidth = width;
		mOutputHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// Clearing first means a frame without an image, including one whose image a task below
		// has just deleted, shows opaque black.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (mRunOnDraw) {
			while (!mRunOnDraw.isEmpty()) {
				mRunOnDraw.removeFirst().run();
			}
		}
		if (mTextureId != NO_IMAGE) {
			mFilter.onDraw(mTextureId, mCubeBuffer, mTextureBuffer);
		}
	}

	public void setFilter(final GLImageFilter filter) {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				GLImageFilter old = mFilter;
				mFilter = filter;
				// The old filter is destroyed before the new one is built, so passing the same
				// filter again rebuilds its program in this context.
				old.destroy();
				mFilter.init();
				GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
			}
		});
	}

	public void setImageBitmap(final Bitmap bitmap) {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				int[] textures = new int[1];
				// The previous texture is deleted first, so repeated uploads do not pile up
				// textures.
				if (mTextureId != NO_IMAGE) {
					GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
				}
				GLES20.glGenTextures(1, textures, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				// Clamping keeps the linear filter at the edges from blending in pixels from the
				// opposite side.
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				// The bitmap is read only when this task runs, so it must not be recycled before
				// the next frame.
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				mTextureId = textures[0];
			}
		});
	}

	public void deleteImage() {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				// Does nothing when there is no texture, so calling it twice is harmless.
				if (mTextureId != NO_IMAGE) {
					GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
					mTextureId = NO_IMAGE;
				}
			}
		});
	}

	/**
	 * flipVertical draws the picture upside down, so that glReadPixels, which reads the bottom row
	 * first, gives its rows top first.
	 */
	public void setRotation(Rotation rotation, boolean flipVertical) {
		// Cloned so that the flip does not change the shared table.
		final float[] coords = TEXTURE[rotation.ordinal()].clone();
		if (flipVertical) {
			// The odd indexes hold the t values; for example, flipping the NORMAL row
			// {0,1,1,1,0,0,1,0} gives {0,0,1,0,0,1,1,1}.
			for (int i = 1; i < coords.length; i += 2) {
				coords[i] = 1f - coords[i];
			}
		}
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				// Written only on the GL thread, so a draw never sees half-written coordinates;
				// put moves the position forward, so it is reset to 0.
				mTextureBuffer.put(coords).position(0);
			}
		});
	}

	private void runOnDraw(Runnable runnable) {
		synchronized (mRunOnDraw) {
			mRunOnDraw.addLast(runnable);
		}
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// Direct and in native order because GL reads the buffer outside the Java heap; four bytes
		// per float.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
