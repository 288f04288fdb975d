package com.brirevio.android.utils;

import com.brirevio.android.GLImageFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GLImageTools {

	/**
	 * Moves the focus and radius of a blur filter: the GLImage*Blur classes have
	 * setFilter(float x, float y, float radius). Other filters have no focus, and adjust does
	 * nothing for them.
	 */
	public static class FilterAdjuster {
		private final GLImageFilter mFilter;
		private final Method mSetFilter;

		public FilterAdjuster(GLImageFilter filter) {
			mFilter = filter;
			Method setFilter = null;
			try {
				// getMethod finds public methods only, inherited ones included; a filter without
				// one leaves mSetFilter null.
				setFilter = filter.getClass().getMethod("setFilter", float.class, float.class, float.class);
			} catch (NoSuchMethodException e) {
			}
			mSetFilter = setFilter;
		}

		public void adjust(float x, float y, float radius) {
			if (mSetFilter == null) {
				return;
			}
			try {
				mSetFilter.invoke(mFilter, x, y, radius);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				// Rethrows what setFilter itself threw, not the reflection wrapper.
				throw new IllegalStateException(e.getCause());
			}
		}
	}
}
