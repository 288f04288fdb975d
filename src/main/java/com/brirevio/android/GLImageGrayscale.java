package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Grayscale filter from the grayscale shader: luminance only.
 */
public class GLImageGrayscale extends GLImageFilter {

	public GLImageGrayscale() {
		this(Global.graphApp);
	}

	public GLImageGrayscale(Context context) {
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
				Utils.readRawFile(context, R.raw.grayscale));
	}
}
