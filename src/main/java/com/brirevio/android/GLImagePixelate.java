package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Pixelate filter from the pixelate shader: square blocks 1/64 of the picture wide.
 */
public class GLImagePixelate extends GLImageFilter {

	/**
	 * Uses Global.graphApp as the context for reading its fragment shader.
	 */
	public GLImagePixelate() {
		this(Global.graphApp);
	}

	public GLImagePixelate(Context context) {
		super(NO_FILTER_VERTEX_SHADER, Utils.readRawFile(context, R.raw.pixelate));
	}
}
