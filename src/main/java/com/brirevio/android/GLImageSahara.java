/*
 * Runs the R.raw.sahara fragment shader with a single float uniform, uCornerRadius, behind a
 * vertex stage that passes position and texture coordinate through. The constructor stores the
 * value, and onInit uploads it via setCornerRadius once the location is known.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageSahara extends GLImageFilter {

	private float uCornerRadius;
	private int mGLUniformCornerRadius;

	public GLImageSahara() {
		// The no-arg form uses 0.5, with Global.graphApp as the Context for reading the shader.
		this(0.5f, Global.graphApp);
	}
	
	public GLImageSahara(float cornerRadius, Context ctx) {
		super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
				Utils.readRawFile(ctx, R.raw.sahara));
		uCornerRadius = cornerRadius;
	}
	
	@Override
	public void onInit() {
		super.onInit();
		mGLUniformCornerRadius = GLES20.glGetUniformLocation(getProgram(), "uCornerRadius");
		setCornerRadius(uCornerRadius);
	}
	
	public void setCornerRadius(float radius) {
		uCornerRadius = radius;
		setFloat(mGLUniformCornerRadius, radius);
	}
}
