package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Diana filter from the diana shader: high contrast with a dark vignette.
 */
public class GLImageDiana extends GLImageFilter {

	/**
	 * Uses Global.graphApp as the context for reading the shader.
	 */
	public GLImageDiana() {
		this(Global.graphApp);
	}

	public GLImageDiana(Context context) {
		super(NO_FILTER_VERTEX_SHADER, Utils.readRawFile(context, R.raw.diana));
	}
}
