/*
 * Wraps the fragment shader read from R.raw.filters in a GL image filter whose vertex stage copies
 * position and the texture coordinate's xy through unchanged. The constructor only stores the
 * float, and onInit resolves the uCornerRadius and uFilter locations before pushing that value
 * through setFilter.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageMystery extends GLImageFilter {

	private float uCornerRadius;
	private int mGLUniformCornerRadius;
	
	private int mGLUniformFilter;

	public GLImageMystery() {
		this(0.5f, Global.graphApp);
	}
	
	public GLImageMystery(float cornerRadius, Context ctx) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				Utils.readRawFile(ctx, R.raw.filters));
		uCornerRadius = cornerRadius;
	}
	
	@Override
	public void onInit() {
		super.onInit();
		mGLUniformCornerRadius = GLES20.glGetUniformLocation(getProgram(), "uCornerRadius");
		mGLUniformFilter = GLES20.glGetUniformLocation(getProgram(), "uFilter");
		setFilter(uCornerRadius);
	}
	
	public void setFilter(float radius) {
		uCornerRadius = radius;
		setFloat(mGLUniformCornerRadius, radius);
		// The constant 10 is the only difference from the sibling classes on R.raw.filters, which
		// write 7, 14, 4, 9 or 13.
		setInt(mGLUniformFilter, 10);
	}
}
