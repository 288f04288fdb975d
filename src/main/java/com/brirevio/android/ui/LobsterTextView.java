package com.brirevio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brirevio.android.Global;

/**
 * A TextView drawn in the app's Lobster font, Global.font_lobster, or in the default typeface
 * while that is not loaded.
 */
public class LobsterTextView extends TextView {

	public LobsterTextView(Context context) {
		super(context);
		init();
	}

	public LobsterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LobsterTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Read once per view at construction; a font loaded later reaches only views created after
		// it.
		if (Global.font_lobster != null) setTypeface(Global.font_lobster);
	}
}
