package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Nata filter from the nata shader: faded, with less saturation and lifted blacks.
 */
public class GLImageNata extends GLImageFilter {

	public GLImageNata() {
		this(Global.graphApp);
	}

	public GLImageNata(Context context) {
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
				Utils.readRawFile(context, R.raw.nata));
	}
}
