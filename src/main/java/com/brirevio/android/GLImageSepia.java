package com.brirevio.android;

import android.content.Context;

import com.brirevio.android.utils.Utils;

/**
 * Sepia filter from the sepia shader: classic sepia toning.
 */
public class GLImageSepia extends GLImageFilter {

	public GLImageSepia() {
		this(Global.graphApp);
	}

	public GLImageSepia(Context context) {
		super(NO_FILTER_VERTEX_SHADER, Utils.readRawFile(context, R.raw.sepia));
	}
}
