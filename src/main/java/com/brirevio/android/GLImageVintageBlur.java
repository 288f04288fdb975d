/*
 * Applies the vintage_blur fragment shader, driven by position and radius uniforms. The
 * constructor stores the values, and onInit resolves the uniform locations before calling
 * setFilter. setFilter both updates the fields and sends the values, so the fields always hold the
 * last values given.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageVintageBlur extends GLImageFilter {
	
	private int mGLUniformX;
	private int mGLUniformY;	
	private int mGLUniformRadius;
	private float mX;
	private float mY;
	private float radius = 2.2f;
	
	public GLImageVintageBlur(float x, float y, float r, Context context) {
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
				Utils.readRawFile(context, R.raw.vintage_blur));

		mX = x;
		mY = y;
		radius = r;
	}
	
	public GLImageVintageBlur() {
		this(0.5f, 0.5f, 2.2f, Global.graphApp);
	}

	@Override
	public void onInit() {
		super.onInit();
		mGLUniformX = GLES20.glGetUniformLocation(getProgram(), "posX");
		mGLUniformY = GLES20.glGetUniformLocation(getProgram(), "posY");
		mGLUniformRadius = GLES20.glGetUniformLocation(getProgram(), "radius");
		// The locations only exist after super.onInit has built the program, so these lookups must
		// follow it.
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
