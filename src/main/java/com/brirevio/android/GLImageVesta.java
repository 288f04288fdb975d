/*
 * Applies the vesta fragment shader with a single saturation uniform, which defaults to 0.5 and
 * uses the application context from Global. The factor is stored at construction, bound to the
 * location resolved in onInit, and sent again by every later setFilter call.
 */
package com.brirevio.android;

import android.content.Context;
import android.opengl.GLES20;

import com.brirevio.android.utils.Utils;

public class GLImageVesta extends GLImageFilter {

	private int mGLUniformSaturation;
	private float uSaturation;

	public GLImageVesta() {
		this(.5f, Global.graphApp);
	}

	public GLImageVesta(float saturation, Context context) {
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
				Utils.readRawFile(context, R.raw.vesta));
		uSaturation = saturation;
	}

	@Override
	public void onInit() {
		super.onInit();
		mGLUniformSaturation = GLES20.glGetUniformLocation(getProgram(), "saturation");
		setFilter(uSaturation);
	}

	public void setFilter(float factor) {
		uSaturation = factor;
		setFloat(mGLUniformSaturation, factor);
	}
}
