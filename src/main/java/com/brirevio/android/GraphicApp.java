/*
 * Sets up process-wide services when the application starts. It first configures and starts the
 * shared ImageLoader. Then, only if no context is stored yet, it saves the application context in
 * Global, loads the font from assets and creates the BitmapHack. Any exception raised here is
 * logged as a warning and not rethrown.
 */
package com.brirevio.android;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.brirevio.android.image.download.ExtendedImageDownloader;

public class GraphicApp extends Application {
	public static String APP_NAME = "GraphicApp";
	@Override
	public void onCreate() {
		try {
			// 2 * 1024 * 1024 = 2,097,152 bytes of memory cache; LIFO below makes the most
			// recently queued load run first.
			final int memoryCacheSize = 2 * 1024 * 1024;
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	     		.threadPriority(Thread.NORM_PRIORITY - 2)
	     		.memoryCacheSize(memoryCacheSize)
	     		.denyCacheImageMultipleSizesInMemory()
	     		.imageDownloader(new ExtendedImageDownloader(getApplicationContext()))
	     		.tasksProcessingOrder(QueueProcessingType.LIFO)
	     		.enableLogging()
		   		.build();
			ImageLoader.getInstance().init(config);
		
			if(Global.graphApp==null){
				Global.graphApp = getApplicationContext();
				
				if(Global.font_lobster == null){
			   		Global.font_lobster = Typeface.createFromAsset(getAssets(), "fonts/lobster.ttf");
				}
				
				Global.hack = new BitmapHack();
				// The bitmap hack is switched on only below API level 11.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
					Global.useBitmapHack = true;
				}
			}
			else {
				super.onCreate();
			}	
		}
		catch(Exception e){
			Log.w(APP_NAME, e);
		}
	}
	
	/**
	 * Returns null until onCreate has stored the context; the cast assumes graphApp holds this
	 * Application.
	 */
	public static GraphicApp context() {
		return (GraphicApp)Global.graphApp;
	}
}
