/*
 * Applies the valencia_blur fragment shader, driven by three uniforms: horizontal position,
 * vertical position and radius. The constructor keeps the values in fields until a program exists.
 * onInit then resolves the uniform locations and replays the values through setFilter, which
 * updates the fields and sends each value to the shader.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageValenciaBlur extends GLImageFilter {

	private int mGLUniformX;
	private int mGLUniformY;
	private int mGLUniformRadius;
	private float mX;
	private float mY;
	private float radius = 2.2f;

	public GLImageValenciaBlur(float x, float y, float r, Context context) {
		super(
				"attribute vec4 position;\n"+
				"attribute vec4 inputTextureCoordinate;\n"+
				" \n"+
				"varying vec2 textureCoordinate;\n"+
				" \n"+
				"void main()\n"+
				"{\n"+
				"    gl_Position = position;\n"+
				"    textureCoordinate = inputTextureCoordinate.xy;\n"+
				"}",
				Utils.readRawFile(context, R.raw.valencia_blur));
		mX = x;
		mY = y;
		radius = r;
	}

	public GLImageValenciaBlur() {
		this(0.5f, 0.5f, 2.2f, Global.graphApp);
	}

	@Override
	public void onInit() {
		super.onInit();
		mGLUniformX = GLES20.glGetUniformLocation(getProgram(), "posX");
		mGLUniformY = GLES20.glGetUniformLocation(getProgram(), "posY");
		mGLUniformRadius = GLES20.glGetUniformLocation(getProgram(), "radius");
		// Re-sends the stored values now that the locations are valid, so values given before init
		// reach the program.
		setFilter(mX, mY, radius);
	}

	public void setFilter(float x, float y, float r) {
		mX = x;
		mY = y;
		radius = r;
		setFloat(mGLUniformX, x);
		setFloat(mGLUniformY, y);
		setFloat(mGLUniformRadius, r);
	}
}
