/*
 * Applies the vesta_blur fragment shader, driven by position, radius and saturation uniforms.
 * Position and radius follow the same store-then-replay path as the other blur filters: they are
 * kept by the constructor, their locations are resolved in onInit, and they are pushed by
 * setFilter. Saturation has its location looked up but no field or parameter of its own.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageVestaBlur extends GLImageFilter {
	
	private int mGLUniformSaturation;
	private int mGLUniformX;
	private int mGLUniformY;	
	private int mGLUniformRadius;
	private float mX;
	private float mY;
	private float radius = 2.2f;
	
	public GLImageVestaBlur(float x, float y, float r, Context context) {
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
				Utils.readRawFile(context, R.raw.vesta_blur));

		mX = x;
		mY = y;
		radius = r;
	}
	
	public GLImageVestaBlur() {
		this(0.5f, 0.5f, 2.2f, Global.graphApp);
	}

	@Override
	public void onInit() {
		super.onInit();
		mGLUniformX = GLES20.glGetUniformLocation(getProgram(), "posX");
		mGLUniformY = GLES20.glGetUniformLocation(getProgram(), "posY");
		mGLUniformRadius = GLES20.glGetUniformLocation(getProgram(), "radius");
		mGLUniformSaturation = GLES20.glGetUniformLocation(getProgram(), "saturation");
		setFilter(mX, mY, radius);
	}

	public void setFilter(float x, float y, float r) {
		mX = x;
		mY = y;
		radius = r;
		setFloat(mGLUniformX, x);
		setFloat(mGLUniformY, y);
		setFloat(mGLUniformRadius, r);
		// Saturation is sent as the constant 0.5 on every call, whatever the arguments are.
		setFloat(mGLUniformSaturation, 0.5f);
	}
}
