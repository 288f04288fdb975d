package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Diana filter from the diana shader: high contrast with a dark vignette.
 */
public class GLImageDiana extends GLImageFilter {

	public GLImageDiana() {
		this(Global.graphApp);
	}

	public GLImageDiana(Context context) {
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
				Utils.readRawFile(context, R.raw.diana));
	}
}
