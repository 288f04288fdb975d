package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Valencia filter from the valencia shader: brighter, slightly warm, a little more contrast.
 */
public class GLImageValencia extends GLImageFilter {

	public GLImageValencia() {
		this(Global.graphApp);
	}

	public GLImageValencia(Context context) {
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
				Utils.readRawFile(context, R.raw.valencia));
	}
}
