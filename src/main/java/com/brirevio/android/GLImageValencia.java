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
		super(NO_FILTER_VERTEX_SHADER, Utils.readRawFile(context, R.raw.valencia));
	}
}
