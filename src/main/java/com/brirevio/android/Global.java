/*
 * Holds process-wide mutable state in static fields that activities, renderers and filters share.
 * This covers fonts, display metrics, the files in use, the chosen filter and blur settings,
 * rotation and the caption. Nothing here synchronizes access, so each field is read and written
 * directly by whichever code uses it.
 */
package com.brirevio.android;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.io.File;

public class Global {
	public static BitmapHack hack = null;
	public static DisplayMetrics metricsB = null;
	public static float textRatioWidth, textRatioHeight;
	public static int orientation = 0;
	public static Typeface boldFont = null;
	public static Typeface regularFont = null;
	public static Typeface font_lobster = null;
	/**
	 * Set once by GraphicApp.onCreate; the filters' no-argument constructors read it.
	 */
	public static Context graphApp = null;
	public static File file = null, fullFile = null, lastFile = null;
	public static boolean inCrop = false;
	public static FilterActivity fAct = null;
	public static WideFilterActivity wfAct = null;
	public static int camera_filter = -1;
	public static boolean cameraBlurOn = false;
	public static boolean blurOn = false;
	public static int filter = 0;
	/**
	 * These defaults match the no-argument blur filter constructors: centre 0.5, 0.5 and radius
	 * 2.2.
	 */
	public static float posX = 0.5f, posY = 0.5f, radius = 2.2f;
	public static boolean fromCamera = false;
	public static TitleActivity titleActivity = null;
	public static GLImageRenderer.Rotation rotation = GLImageRenderer.Rotation.NORMAL;
	public static int optimalWidthAndHeight = 0;
	public static boolean useBitmapHack = false;
	public static int a = 1;
	public static int b = 1;
	public static int last_a = 1;
	public static int last_b = 1;
	
	public static String caption = "";
	public static boolean isCaption = false;
	
	public static float customScale = 1;
}
