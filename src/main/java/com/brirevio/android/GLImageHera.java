package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Hera filter from the hera shader: bright and cool.
 */
public class GLImageHera extends GLImageFilter {

	/**
	 * Uses Global.graphApp as the context for reading the shader.
	 */
	public GLImageHera() {
		this(Global.graphApp);
	}

	public GLImageHera(Context context) {
		super(NO_FILTER_VERTEX_SHADER, Utils.readRawFile(context, R.raw.hera));
	}
}
