/*
 * Runs the R.raw.filters_blur fragment shader with a pass-through vertex stage, supplying a
 * posX/posY point, a radius and the integer uniform uFilter. Arguments wait in fields until onInit
 * has looked up all four locations, and then onInit calls setFilter. setFilter rewrites every
 * uniform on each call and depends on those locations, which are all 0 before onInit.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageQuakBlur extends GLImageFilter {

	private float mX;
	private float mY;
	private float radius = 2.2f;
	
	private int mGLUniformX;
	private int mGLUniformY;
	private int mGLUniformRadius;
	
	private int mGLUniformFilter;

	public GLImageQuakBlur() {
		this(0.5f, 0.5f, 2.2f, Global.graphApp);
	}
	
	public GLImageQuakBlur(float x, float y, float r, Context ctx) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				Utils.readRawFile(ctx, R.raw.filters_blur));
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
		mGLUniformFilter = GLES20.glGetUniformLocation(getProgram(), "uFilter");
		setFilter(mX, mY, radius);
	}
	
	public void setFilter(float x, float y, float r) {
		mX = x;
		mY = y;
		radius = r;
		
		setFloat(mGLUniformX, mX);
		setFloat(mGLUniformY, mY);
		setFloat(mGLUniformRadius, radius);
		// The constant 14 matches GLImageQuak; the other filters on R.raw.filters_blur write 10,
		// 7, 4 or 9.
		setInt(mGLUniformFilter, 14);
	}
}
