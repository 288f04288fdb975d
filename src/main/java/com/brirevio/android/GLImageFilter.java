/*
 * Compiles a vertex and a fragment shader into one program in whatever GL context is current, and
 * draws a textured full-viewport quad with it. Calls must come in order: init, on the GL thread
 * with the context current, before onDraw; destroy deletes the program, and a later init builds a
 * new one. Uniform setters may be called from any thread, so they only queue GL calls. onDraw
 * makes the program current and then drains that queue, so each queued glUniform lands on this
 * filter's program and not on another one's.
 */
package com.brirevio.android;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A GL ES 2.0 program that draws the image texture through a fragment shader. This class alone is
 * the Normal filter, which passes the colours through; the GLImage* filters give it their shaders
 * and uniforms. Uniform values set with setFloat and setInt are applied at the program's next draw,
 * on the GL thread.
 */
public class GLImageFilter {
	/**
	 * Passes the corner position through unchanged and hands the xy of the texture coordinate to
	 * the fragment shader.
	 */
	public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +
			"varying vec2 textureCoordinate;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = position;\n" +
			"    textureCoordinate = inputTextureCoordinate.xy;\n" +
			"}";
	/**
	 * Samples the texture at the interpolated coordinate, so colours come out exactly as they went
	 * in.
	 */
	public static final String NO_FILTER_FRAGMENT_SHADER = "precision mediump float;\n" +
			"varying vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"}";

	/**
	 * Guarded by itself: filled by setFloat and setInt on any thread, and drained in order by
	 * onDraw on the GL thread.
	 */
	private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
	private final String mVertexShader;
	private final String mFragmentShader;
	/**
	 * Zero until onInit runs; destroy deletes it but leaves the stale id in place.
	 */
	private int mGLProgId;
	private int mGLAttribPosition;
	private int mGLUniformTexture;
	private int mGLAttribTextureCoordinate;
	/**
	 * False before init and after destroy; onDraw then still runs the queued tasks but draws
	 * nothing.
	 */
	private boolean mIsInitialized;

	public GLImageFilter() {
		this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
	}

	public GLImageFilter(String vertexShader, String fragmentShader) {
		mVertexShader = vertexShader;
		mFragmentShader = fragmentShader;
	}

	/**
	 * Builds the program in the current GL context; subclasses look up their uniforms after it.
	 */
	public void onInit() {
		// loadProgram only logs a failed compile or link, so a broken shader still gives a program
		// id here and simply draws nothing useful.
		mGLProgId = loadProgram(mVertexShader, mFragmentShader);
		mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
		// Lookups return -1 when the shader lacks the name, and GL ignores calls made with that
		// location.
		mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
		mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
	}

	/**
	 * Final so that an override of onInit, which should call super first, cannot skip setting the
	 * flag.
	 */
	public final void init() {
		onInit();
		mIsInitialized = true;
	}

	public final void destroy() {
		mIsInitialized = false;
		// Deleting while the program is in use is allowed; GL frees it once it is no longer
		// current.
		GLES20.glDeleteProgram(mGLProgId);
	}

	public int getProgram() {
		return mGLProgId;
	}

	/**
	 * Draws the texture over the whole viewport; cube holds the four corners and textureCoords
	 * the matching texture coordinates.
	 */
	public void onDraw(int textureId, FloatBuffer cube, FloatBuffer textureCoords) {
		// The program must be current before the queued glUniform calls, since they apply to the
		// current program.
		GLES20.glUseProgram(mGLProgId);
		runPendingOnDrawTasks();
		if (!mIsInitialized) {
			return;
		}
		cube.position(0);
		// Two floats per corner, tightly packed (stride 0); the position is rewound because the
		// buffer is shared between draws.
		GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cube);
		GLES20.glEnableVertexAttribArray(mGLAttribPosition);
		textureCoords.position(0);
		GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
		GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		// Sampler value 0 points the shader at texture unit 0, the unit just made active.
		GLES20.glUniform1i(mGLUniformTexture, 0);
		// Four corners as a triangle strip form two triangles that cover the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Disabling the arrays and unbinding the texture keeps this draw's state from leaking into
		// the next GL user.
		GLES20.glDisableVertexAttribArray(mGLAttribPosition);
		GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	/**
	 * location must come from this filter's program, looked up after super.onInit; the value takes
	 * effect at the next onDraw.
	 */
	protected void setFloat(final int location, final float value) {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				GLES20.glUniform1f(location, value);
			}
		});
	}

	protected void setInt(final int location, final int value) {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				GLES20.glUniform1i(location, value);
			}
		});
	}

	private void runOnDraw(Runnable runnable) {
		synchronized (mRunOnDraw) {
			mRunOnDraw.addLast(runnable);
		}
	}

	private void runPendingOnDrawTasks() {
		synchronized (mRunOnDraw) {
			// The lock is held while the tasks run, so a setter on another thread waits until the
			// drain ends; a task that queues more work on this thread has it run in the same pass.
			while (!mRunOnDraw.isEmpty()) {
				mRunOnDraw.removeFirst().run();
			}
		}
	}

	private static int loadProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] == 0) {
			Log.e("GLImageFilter", "link failed: " + GLES20.glGetProgramInfoLog(program));
		}
		// The shaders stay alive while attached and are freed along with the program, so deleting
		// them here only drops the handles.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.e("GLImageFilter", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		// Returned even when compiling failed; the failure then shows up as a failed link.
		return shader;
	}
}
