/*
 * Opens the camera on resume and releases it on pause, starting the preview only once both the
 * camera and the preview surface exist, whichever of the two arrives second. The filter spinner
 * and the blur button write their choices into Global fields that outlast this screen. The shutter
 * writes the JPEG bytes to a file named from the current time, sets Global.file and
 * Global.fromCamera, and returns RESULT_OK; if the write fails the screen closes without a result.
 */
package com.brirevio.android;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The in-app camera: a preview, a choice of the filter and blur that the filter screen starts
 * with, and a shutter. The picture goes to Global.file and the screen returns RESULT_OK.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Null while paused; onPause releases the camera and clears this, so the surface callbacks
	 * cannot start a preview on a released camera.
	 */
	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Set by the surface callbacks; with mCamera it decides which of onResume and surfaceCreated
	 * starts the preview.
	 */
	private boolean mSurfaceReady = false;
	private ImageView imageBlur;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);
		mHolder = ((SurfaceView) findViewById(R.id.cameraShow)).getHolder();
		mHolder.addCallback(this);
		imageBlur = (ImageView) findViewById(R.id.ImageBlur);
		showBlur();
		Spinner filters = (Spinner) findViewById(R.id.cameraFilter);
		// A negative value keeps the spinner's default; otherwise the last choice is shown again.
		if (Global.camera_filter > -1) filters.setSelection(Global.camera_filter);
		filters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Global.camera_filter = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera = Camera.open();
		// When resuming with the surface still alive, surfaceCreated will not come again, so the
		// preview starts here.
		if (mSurfaceReady) startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		// Covers the surface being created after onResume has already opened the camera.
		if (mCamera != null) startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.w(GraphicApp.APP_NAME, e);
		}
	}

	public void Blur(View v) {
		// The flag lives in Global, so the choice holds for the next camera screen and for later
		// screens.
		Global.cameraBlurOn = !Global.cameraBlurOn;
		showBlur();
	}

	private void showBlur() {
		imageBlur.setImageResource(Global.cameraBlurOn ? R.drawable.blur_pressed : R.drawable.button_blur);
	}

	public void TakePicture(View v) {
		// Only the JPEG callback is given, so data holds the compressed picture as the camera
		// delivers it.
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				File picture = new File(TitleActivity.generateFilepath(String.valueOf(System.currentTimeMillis())));
				// Creates the target folder if needed; if that fails, the FileOutputStream below
				// throws and the catch closes the screen.
				picture.getParentFile().mkdirs();
				try {
					FileOutputStream out = new FileOutputStream(picture);
					out.write(data);
					out.close();
				} catch (IOException e) {
					Log.w(GraphicApp.APP_NAME, e);
					// No setResult here, so the caller gets the default RESULT_CANCELED and
					// Global.file is left unchanged.
					finish();
					return;
				}
				Global.file = picture;
				Global.fromCamera = true;
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
