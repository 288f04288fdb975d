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
		super(NO_FILTER_VERTEX_SHADER, Utils.readRawFile(context, R.raw.vintage));
	}
}
