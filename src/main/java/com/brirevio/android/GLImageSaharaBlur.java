/*
 * Feeds the R.raw.sahara_blur fragment shader, with a pass-through vertex stage, three float
 * uniforms: posX, posY and radius. Constructor arguments are held in fields until onInit locates
 * the uniforms and replays the values through setFilter, which uploads all three on each call.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageSaharaBlur extends GLImageFilter {

	private float mX;
	private float mY;
	/**
	 * This 2.2f initializer never lasts, because every constructor path assigns r; the no-arg
	 * constructor passes 2.2f again, with posX = posY = 0.5.
	 */
	private float radius = 2.2f;
	
	private int mGLUniformX;
	private int mGLUniformY;
	private int mGLUniformRadius;

	public GLImageSaharaBlur() {
		this(0.5f, 0.5f, 2.2f, Global.graphApp);
	}
	
	public GLImageSaharaBlur(float x, float y, float r, Context ctx) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				Utils.readRawFile(ctx, R.raw.sahara_blur));
		mX = x;
		mY = y;
		radius = r;
	}
	
	@Override
	public void onInit() {
		super.onInit();
		mGLUniformX = GLES20.glGetUniformLocation(getProgram(), "posX");
		mGLUniformY = GLES20.glGetUniformLocation(getProgram(), "posY");
		mGLUniformRadius = GLES20.glGetUniformLocation(getProgram(), "radius");
		setFilter(mX, mY, radius);
	}
	
	public void setFilter(float x, float y, float r) {
		mX = x;
		mY = y;
		radius = r;
		
		setFloat(mGLUniformX, mX);
		setFloat(mGLUniformY, mY);
		setFloat(mGLUniformRadius, radius);
	}
}
