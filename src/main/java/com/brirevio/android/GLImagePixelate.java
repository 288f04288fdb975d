package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Pixelate filter from the pixelate shader: square blocks 1/64 of the picture wide.
 */
public class GLImagePixelate extends GLImageFilter {

	public GLImagePixelate() {
		this(Global.graphApp);
	}

	public GLImagePixelate(Context context) {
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
				Utils.readRawFile(context, R.raw.pixelate));
	}
}
