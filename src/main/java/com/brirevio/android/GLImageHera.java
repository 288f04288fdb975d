package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Hera filter from the hera shader: bright and cool.
 */
public class GLImageHera extends GLImageFilter {

	public GLImageHera() {
		this(Global.graphApp);
	}

	public GLImageHera(Context context) {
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
				Utils.readRawFile(context, R.raw.hera));
	}
}
