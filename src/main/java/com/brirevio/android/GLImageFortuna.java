package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Fortuna filter from the fortuna shader: warm, golden tones.
 */
public class GLImageFortuna extends GLImageFilter {

	/**
	 * Uses Global.graphApp as the context for reading the shader.
	 */
	public GLImageFortuna() {
		this(Global.graphApp);
	}

	public GLImageFortuna(Context context) {
		super(NO_FILTER_VERTEX_SHADER, Utils.readRawFile(context, R.raw.fortuna));
	}
}
