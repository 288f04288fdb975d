package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Grayscale filter from the grayscale shader: luminance only.
 */
public class GLImageGrayscale extends GLImageFilter {

	/**
	 * Uses Global.graphApp as the context for reading the shader.
	 */
	public GLImageGrayscale() {
		this(Global.graphApp);
	}

	public GLImageGrayscale(Context context) {
		super(NO_FILTER_VERTEX_SHADER, Utils.readRawFile(context, R.raw.grayscale));
	}
}
