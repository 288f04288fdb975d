/*
 * Plugs into Universal Image Loader as a BitmapDisplayer. display turns each loaded bitmap into a
 * new square bitmap, cut from the middle of the source and drawn with rounded corners, then sets
 * it on the ImageView and returns it. The source is only read through a shader and is not changed
 * or recycled here.
 */
package com.brirevio.android.image.display;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Displays the centred square of a bitmap with its corners rounded.
 */
public class CroppedAndRoundedBitmapDisplayer implements BitmapDisplayer {

	private final int roundPixels;

	/** @param roundPixels corner radius in pixels */
	public CroppedAndRoundedBitmapDisplayer(int roundPixels) {
		this.roundPixels = roundPixels;
	}

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		Bitmap result = cropAndRound(bitmap, roundPixels);
		imageView.setImageBitmap(result);
		return result;
	}

	/** Returns a new ARGB_8888 bitmap: the centred square of source with rounded corners. */
	private static Bitmap cropAndRound(Bitmap source, int roundPixels) {
		int side = Math.min(source.getWidth(), source.getHeight());
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);

		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix shift = new Matrix();
		// The shader's local matrix shifts the source so that its centred square lands at (0, 0).
		// For a 300 x 200 source, side is 200 and the shift is (-50, 0), so columns 50 to 249 are
		// drawn.
		shift.setTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);
		shader.setLocalMatrix(shift);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		// Painting one rounded rectangle with the shader both crops to side x side and rounds the
		// corners; the corner pixels outside it stay transparent in the ARGB_8888 output.
		new Canvas(output).drawRoundRect(new RectF(0, 0, side, side), roundPixels, roundPixels, paint);
		return output;
	}
}
