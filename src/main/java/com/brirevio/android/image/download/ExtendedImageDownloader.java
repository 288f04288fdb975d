package com.brirevio.android.image.download;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image downloader the app configures Universal Image Loader with; it keeps the base
 * behaviour.
 */
public class ExtendedImageDownloader extends BaseImageDownloader {

	/**
	 * Overrides nothing, so every URI goes through BaseImageDownloader.
	 */
	public ExtendedImageDownloader(Context context) {
		super(context);
	}
}
