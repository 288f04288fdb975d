/*
 * Builds a GL image filter that pairs a pass-through vertex shader with the fragment shader from
 * the filters_blur raw resource, and feeds it a centre point, a radius and a fixed integer filter
 * selector. The constructor only stores the values, because no program exists yet. onInit looks up
 * the uniform locations once the program is built and then calls setFilter, which records the
 * values and pushes them to the shader.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageToasterBlur extends GLImageFilter {

	private int mGLUniformX;
	private int mGLUniformY;	
	private int mGLUniformRadius;
	private int mGLUniformFilter;
	private float mX;
	private float mY;
	private float radius = 2.2f;
	
	public GLImageToasterBlur(float x, float y, float r, Context context) {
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
				Utils.readRawFile(context, R.raw.filters_blur));

		mX = x;
		mY = y;
		radius = r;
	}
	
	public GLImageToasterBlur() {
		// Reads Global.graphApp, so GraphicApp.onCreate must already have stored the context.
		this(0.5f, 0.5f, 2.2f, Global.graphApp);
	}

	@Override
	public void onInit() {
		super.onInit();
		mGLUniformX = GLES20.glGetUniformLocation(getProgram(), "posX");
		mGLUniformY = GLES20.glGetUniformLocation(getProgram(), "posY");
		mGLUniformRadius = GLES20.glGetUniformLocation(getProgram(), "radius");
		mGLUniformFilter = GLES20.glGetUniformLocation(getProgram(), "uFilter");
		setFilter(mX, mY, radius);
	}

	public void setFilter(float x, float y, float r) {
		mX = x;
		mY = y;
		radius = r;
		setFloat(mGLUniformX, x);
		setFloat(mGLUniformY, y);
		setFloat(mGLUniformRadius, r);
		setInt(mGLUniformFilter, 13);
	}
}
