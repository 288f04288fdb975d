package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Vintage filter from the vintage shader: desaturated, yellowed, with lifted blacks.
 */
public class GLImageVintage extends GLImageFilter {

	public GLImageVintage() {
		this(Global.graphApp);
	}

	public GLImageVintage(Context context) {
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
				Utils.readRawFile(context, R.raw.vintage));
	}
}
