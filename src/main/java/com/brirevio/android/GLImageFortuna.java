package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Fortuna filter from the fortuna shader: warm, golden tones.
 */
public class GLImageFortuna extends GLImageFilter {

	public GLImageFortuna() {
		this(Global.graphApp);
	}

	public GLImageFortuna(Context context) {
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
				Utils.readRawFile(context, R.raw.fortuna));
	}
}
