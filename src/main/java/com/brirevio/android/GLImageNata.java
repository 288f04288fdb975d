package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Nata filter from the nata shader: faded, with less saturation and lifted blacks.
 */
public class GLImageNata extends GLImageFilter {

	/**
	 * Uses Global.graphApp as the context for reading the shader.
	 */
	public GLImageNata() {
		this(Global.graphApp);
	}

	public GLImageNata(Context context) {
		super(NO_FILTER_VERTEX_SHADER, Utils.readRawFile(context, R.raw.nata));
	}
}
