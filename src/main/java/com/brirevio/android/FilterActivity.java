/*
 * Shows a photo on a square GLSurfaceView and lets the user pick one of 22 filters, toggle a focus
 * blur steered by one- and two-finger touches, turn the image in quarter steps, add a caption,
 * crop and save. State shared with other screens passes through the static Global fields: onCreate
 * reads the file, the crop flag and camera settings from them, and crop() writes the current
 * filter, blur centre, radius and caption back before finishing so the next instance can restore
 * them. A filter is chosen through switchFilter, which builds a plain or blur variant depending on
 * blurOn and hands it to GLImage through switchFilterTo. Touch moves feed posX, posY and radius
 * into the FilterAdjuster and request a redraw. Saving passes the caption and file name to
 * GLImage, which calls onPictureSaved back with the Uri that Share later sends.
 */
package com.brirevio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brirevio.android.ui.LobsterTextView;
import com.brirevio.android.utils.GLImageTools;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

/**
 * Implements GLImage.OnPictureSavedListener so that saveImage can pass this activity to GLImage
 * and be told when the file is written.
 */
public class FilterActivity extends Activity implements
	GLImage.OnPictureSavedListener{

	
	
	
	private static final int FROM_CROP = 14;//код запроса кадрирования
	

	
	/**
	 * Set by saveImage to the current time in milliseconds followed by ".jpg".
	 */
	String mfileNamePath;//карман для имени сохраняемого файла
	
	
	
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private GLImage mGLImage;
	GLSurfaceView gl;
	private GLImageFilter mFilter;
	private GLImageTools.FilterAdjuster mFilterAdjuster;
	/**
	 * Holds 0 before any blur gesture, 1 after a one-finger move and 2 after a two-finger move;
	 * the touch handler uses it to pick which jitter filter applies to the next move.
	 */
	private int last_mode=0;//последний режим
	boolean isSaved=false;//сохранён ли файл
	boolean blurOn=false;//включен ли блюр
	boolean saved_visible=false;//показана ли панель сохранения
	/**
	 * Counts quarter turns; setXAndY, setXAndY2 and Save treat 4 the same as 0.
	 */
	int nRotate=0;//поворот
	int filter_n=0;//текущий фильтр
	RelativeLayout []filters=new RelativeLayout[50];
	/**
	 * Read from the "data" extra in onCreate; the value 2 makes the activity reopen
	 * Global.lastFile, the file put aside by crop().
	 */
	int photoFromGallery = -1;
	/**
	 * The last_ fields keep the coordinates of the last accepted move, while x, y, x0, y0, x1 and
	 * y1 hold the current touch already mapped for rotation.
	 */
	float last_x, last_y;
	float last_x0, last_y0, last_x1, last_y1;
	float x, y;
	float x0, y0, x1, y1;
	int lastPos=-1;
	boolean menu_visible=false;
	RelativeLayout boxOfCaption;
	RelativeLayout popupMenu;
	private RelativeLayout saveBG;
	/**
	 * initFilters fills indices 0 to number_of_filters, so 22 of the 30 slots are used.
	 */
	RelativeLayout[]layouts=new RelativeLayout[30];
	ImageView[]images=new ImageView[30];
	boolean boxOfCaptionVisible=false;
	boolean menu_scale_visible=false;
	ImageView imageT,imageBlur;
	EditText inputCaption;
	ProgressBar progressBar;
	/**
	 * This is the highest filter index rather than a count: initFilters loops up to and including
	 * it, and switchFilter accepts 0 to 21.
	 */
	private int number_of_filters=21;
	String[]imageUrls=new String[]{
			"drawable://2130837602",
			"drawable://2130837598",
			"drawable://2130837559",
			"drawable://2130837585",
			"drawable://2130837577",
			"drawable://2130837597",
			"drawable://2130837599",
			"drawable://2130837580",
			"drawable://2130837565",
			"drawable://2130837561",
			"drawable://2130837558",
			"drawable://2130837568",
			"drawable://2130837551",
			"drawable://2130837575",
			"drawable://2130837586",
			"drawable://2130837560",
			"drawable://2130837589",
			"drawable://2130837563",
			"drawable://2130837567",
			"drawable://2130837560",
			"drawable://2130837560",
	};

	/**
	 * Position i must be the row of filter i, because initFilters pairs this list with
	 * ids_of_layout by index and highlightFilter looks rows up by filter number.
	 */
	int []ids_of_imageview={R.id.imageHoriz0,
			R.id.imageHoriz1,
			R.id.imageHoriz2,
			R.id.imageHoriz3,
			R.id.imageHoriz4,
			R.id.imageHoriz5,
			R.id.imageHoriz6,
			R.id.imageHoriz7,
			R.id.imageHoriz8,
			R.id.imageHoriz9,
			R.id.imageHoriz10,
			R.id.imageHoriz11,
			R.id.imageHoriz12,
			R.id.imageHoriz13,
			R.id.imageHoriz14,
			R.id.imageHoriz15,
			R.id.imageHoriz16,
			R.id.imageHoriz17,
			R.id.imageHoriz18,
			R.id.imageHoriz19,
			R.id.imageHoriz20,
			R.id.imageHoriz21,
	};
	
	int []ids_of_layout={R.id.bg_rel0,
			R.id.bg_rel1,
			R.id.bg_rel2,
			R.id.bg_rel3,
			R.id.bg_rel4,
			R.id.bg_rel5,
			R.id.bg_rel6,
			R.id.bg_rel7,
			R.id.bg_rel8,
			R.id.bg_rel9,
			R.id.bg_rel10,
			R.id.bg_rel11,
			R.id.bg_rel12,
			R.id.bg_rel13,
			R.id.bg_rel14,
			R.id.bg_rel15,
			R.id.bg_rel16,
			R.id.bg_rel17,
			R.id.bg_rel18,
			R.id.bg_rel19,
			R.id.bg_rel20,
			R.id.bg_rel21,
	};
	/**
	 * Index of the highlighted filter row; -1 before the first highlight, so no earlier row is
	 * cleared.
	 */
	int n_filter=-1;
	/**
	 * Blur centre as a fraction of the screen width on both axes, since the preview is a square as
	 * wide as the screen.
	 */
	float posX=0.5f;
	float posY=0.5f;
	/**
	 * The pinch formula sets radius to 2.4 minus the finger distance over the screen width, so
	 * spreading the fingers lowers it.
	 */
	float radius=2.2f;
	/**
	 * Filled in init; widthPixels serves both as the preview height and as the divisor that turns
	 * touch pixels into fractions.
	 */
	DisplayMetrics metricsB;
	/**
	 * Mirrors the caption field into the overlay on every edit, showing the box when text appears
	 * and hiding it when the field becomes empty. The boxOfCaptionVisible checks stop the show and
	 * hide animations from restarting on each keystroke, since both callbacks run the same logic.
	 */
	TextWatcher captionTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			String text=inputCaption.getText().toString();
			if(text.length()>0) {
				caption.setText(text.trim());
				if(!boxOfCaptionVisible)showBoxOfCaption();
			}
			else {
				if(boxOfCaptionVisible)hideBoxOfCaption();
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text=inputCaption.getText().toString();
			if(text.length()>0) {
				caption.setText(text.trim());
				if(!boxOfCaptionVisible)showBoxOfCaption();
			}
			else {
				if(boxOfCaptionVisible)hideBoxOfCaption();
			}
		}
	};
	
	
		
	/**
	 * Shows the path the saved picture will have, set in saveImage.
	 */
	TextView wS;


	@Override
	protected void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.filter_activity); 
		// Without extras there is no launch mode to read, so the activity closes at once.
		if(getIntent().getExtras()==null){
			finish();
		}
		else{
			photoFromGallery=getIntent().getExtras().getInt("data");
			// Mode 2 restores the file kept by crop(); any other mode discards that kept file.
			if(photoFromGallery==2){
				Global.file=Global.lastFile;
			}
			else if(Global.lastFile!=null){
				Global.lastFile.delete();
				Global.lastFile=null;
			}
			// With neither file set, this returns before init, so no views are bound; onResume
			// then finishes the activity because fullFile is still null.
			if(Global.fullFile==null){
				if(Global.file==null){
					return;
				}
				else{
					Global.fullFile=Global.file;
				}
			}
			init();
			// Decodes the image with OpenCV from the plain path of the file Uri and hands the Mat
			// to GLImage.
			Mat m=Highgui.imread(Uri.fromFile(Global.file).getPath());
			mGLImage.setImage(m);
			// Global.inCrop is set by crop(), so this restores the blur centre, radius, caption,
			// blur state and filter that the previous instance had.
			if(Global.inCrop){
				posX=Global.posX;
				posY=Global.posY;
				radius=Global.radius;
				if(Global.isCaption){
					// The box is shown before the text is set, so the watcher sees
					// boxOfCaptionVisible already true and does not animate it a second time.
					showBoxOfCaption();
					inputCaption.setText(Global.caption);
				}
				blurOn=Global.blurOn;
				if(blurOn)imageBlur.setImageDrawable(getResources().getDrawable(R.drawable.blur_pressed));
				
				filter_n=Global.filter;
				// blurOn is restored first so that switchFilter builds the blur variant when
				// needed.
				if(filter_n>-1)switchFilter(filter_n);
			}
			// Cleared so that a later launch that does not come from crop() starts fresh.
			Global.inCrop = false;
			Global.fAct = this;
		}
	}
	/**
	 * On Resume - FilterActivity
	 */
	public void onResume(){
		super.onResume();
		// With no full-size file there is nothing to edit, so the screen slides away.
		if(Global.fullFile==null) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		// Loads OpenCV's native libraries from the app package.
		OpenCVLoader.initDebug();
	}
/**
 * On Activity Result - FilterActivity
 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful crop result is handled: it reloads Global.file into GLImage.
		if(resultCode == RESULT_OK){
			switch(requestCode) {
			case (FROM_CROP):
				mGLImage.setImage(Global.file);
				break;
			}
		}
	}


	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	//Initialization
	private void init(){
		// Rounded corners of 10 pixels with in-memory caching for images loaded through
		// ImageLoader.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.displayer(new RoundedBitmapDisplayer(10))
		.build();
		initFilters();//from UI
		RelativeLayout fixlayout=new RelativeLayout(this);
		gl=new GLSurfaceView(this);
		final Display display = getWindowManager().getDefaultDisplay();
		metricsB = new DisplayMetrics();
		display.getMetrics(metricsB);
		// Width fills the parent and height equals the screen width, giving a square preview;
		// touch coordinates are normalised on the same assumption.
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, metricsB.widthPixels);
		gl.setLayoutParams(params);
		fixlayout.setLayoutParams(params);
		RelativeLayout prev=(RelativeLayout)findViewById(R.id.prevPhoto);  
		fixlayout.addView(gl);
		// The filter_tools layout is stacked over the GL view in the same square, and holds the
		// caption text and its box.
		View vi=getLayoutInflater().inflate(R.layout.filter_tools, null);
		vi.setLayoutParams(params);
		fixlayout.addView(vi);
		caption=(LobsterTextView)vi.findViewById(R.id.captionTextView);
		boxOfCaption=(RelativeLayout)vi.findViewById(R.id.boxOfCaption);
		prev.addView(fixlayout);
		// GLImage is created only after the GL view exists, because it is bound to it straight
		// away.
		mGLImage=new GLImage(this);
		mGLImage.setGLSurfaceView(gl);
		saveBG=(RelativeLayout)findViewById(R.id.saveBG);
		imageBlur=(ImageView)findViewById(R.id.ImageBlur);
		wS=(TextView)findViewById(R.id.wS);
		gl.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// With blur off, touches are still consumed but change nothing.
				if(blurOn) {
					if(event.getPointerCount()<2)setXAndY(event.getX(), event.getY());
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						if(event.getPointerCount()<2) {
							if(last_mode==2) {
								// After a pinch, a one-finger move within 14 pixels of where
								// either finger last was is ignored, so lifting one finger does
								// not make the centre jump.
								if(Math.abs(last_x1-x)<14&&Math.abs(last_y1-y)<14||
										Math.abs(last_x0-x)<14&&Math.abs(last_y0-y)<14)return true;
								posX=x/(metricsB.widthPixels);
								posY=y/(metricsB.widthPixels);
								last_mode=1;
								last_x=x;
								last_y=y;
							}
							else if(last_mode==1) {
								// Moves of 3 pixels or less on either axis are ignored to damp
								// jitter.
								if(Math.abs(last_x-x)>3&&Math.abs(last_y-y)>3) {
									posX=x/(metricsB.widthPixels);
									posY=y/(metricsB.widthPixels);
									last_mode=1;
									last_x=x;
									last_y=y;
								}
								else return true;
							}
							else if(last_mode==0){
								posX=x/(metricsB.widthPixels);
								posY=y/(metricsB.widthPixels);
								last_mode=1;
								last_x=x;
								last_y=y;
							}
							else return true;
						}
						else {
							// Two fingers: both points are mapped for rotation, then the centre
							// becomes their midpoint and the radius follows their distance.
							setXAndY2(event.getX(0), event.getY(0), event.getX(1),  event.getY(1));
							if(last_mode==2) {
								// Skips the update if either finger moved less than 3 pixels on
								// both axes.
								if(Math.abs(last_x0-x0)<3&&Math.abs(last_y0-y0)<3||
										Math.abs(last_x1-x1)<3&&Math.abs(last_y1-y1)<3)return true;
								posX=(x0+x1)/(2*metricsB.widthPixels);
								posY=(y0+y1)/(2*metricsB.widthPixels);
								// For example, on a 1080-pixel-wide screen with fingers 540 pixels
								// apart, radius = 2.4 - 540/1080 = 1.9.
								radius=2.4f-(float)Math.sqrt((x0-x1)*(x0-x1)+(y0-y1)*(y0-y1))/metricsB.widthPixels;
								last_mode=2;
								last_x0=x0;
								last_y0=y0;
								last_x1=x1;
								last_y1=y1;
							}
							else if(last_mode==1) {
								posX=(x0+x1)/(2*metricsB.widthPixels);
								posY=(y0+y1)/(2*metricsB.widthPixels);
								radius=2.4f-(float)Math.sqrt((x0-x1)*(x0-x1)+(y0-y1)*(y0-y1))/metricsB.widthPixels;
								last_mode=2;
								last_x0=x0;
								last_y0=y0;
								last_x1=x1;
								last_y1=y1;
							}
							else if(last_mode==0){
								posX=(x0+x1)/(2*metricsB.widthPixels);
								posY=(y0+y1)/(2*metricsB.widthPixels);
								radius=2.4f-(float)Math.sqrt((x0-x1)*(x0-x1)+(y0-y1)*(y0-y1))/metricsB.widthPixels;
								last_mode=2;
								last_x0=x0;
								last_y0=y0;
								last_x1=x1;
								last_y1=y1;
							}
							else return true;
						}
					}
					// Reached for every action that was not rejected above, so down and up events
					// also push the current values and redraw.
					if (null != mFilterAdjuster) {
						mFilterAdjuster.adjust(posX, posY, radius);
					}
					mGLImage.requestRender();
				}
				return true;
			}
		});
		// Row 0 is highlighted at start; switchFilter moves the highlight later.
		highlightFilter(0);
		imageT=(ImageView)findViewById(R.id.ImageT);
		popupMenu=(RelativeLayout)findViewById(R.id.popup_menu);
		progressBar=(ProgressBar)findViewById(R.id.progressBarSave);
		inputCaption=(EditText)findViewById(R.id.caption);
		inputCaption.addTextChangedListener(captionTextWatcher);
		// Camera choices are applied once, then the flag is cleared so a restart does not apply
		// them again.
		if(Global.fromCamera){
			if(Global.cameraBlurOn){
				blurOn=true;
				imageBlur.setImageDrawable(getResources().getDrawable(R.drawable.blur_pressed));
			}
			if(Global.camera_filter>-1){
				switchFilter(Global.camera_filter);
			}
			Global.fromCamera=false;
		}
	}
	public void initFilters(){
		// Runs to number_of_filters inclusive, giving 22 rows.
		for(int i=0; i<number_of_filters+1; i++) {
			layouts[i]=(RelativeLayout)findViewById(ids_of_layout[i]);
			images[i]=(ImageView)findViewById(ids_of_imageview[i]);
		}
	}
	//---FILTERS---
	public void Normal(View v){
		// Each of these button handlers passes a fixed index that must match the case order in
		// switchFilter and the row order in ids_of_layout.
		switchFilter(0);
	}
	public void Vesta(View v){
		switchFilter(1);
	}
	public void Georgia(View v){
		switchFilter(2);
	}
	public void Sahara(View v){
		switchFilter(3);
	}
	public void Polaroid(View v){
		switchFilter(4);
	}
	public void Valencia(View v){
		switchFilter(5);
	}
	public void Vintage(View v){
		switchFilter(6);
	}
	public void Retro(View v){
		switchFilter(7);
	}
	public void Luna(View v){
		switchFilter(8);
	}
	public void Hera(View v){
		switchFilter(9);
	}
	public void Fortuna(View v){
		switchFilter(10);
	}
	public void Nata(View v){
		 switchFilter(11);
	}
	public void Diana(View v){
		switchFilter(12);
	}
	public void Pixelate(View v){
		switchFilter(13);
	}
	public void Sepia(View v){
		switchFilter(14);
	}
	public void Grayscale(View v){
		switchFilter(15);
	}
	public void She(View v){
		switchFilter(16);
	}
	public void Mystery(View v){
		switchFilter(17);
	}
	public void Foch(View v){
		switchFilter(18);
	}
	public void Locky(View v){
		switchFilter(19);
	}
	public void Toaster(View v){
		switchFilter(20);
	}
	public void Quak(View v){
		switchFilter(21);
	}
	//---SET X AND Y---
	public void setXAndY(float ax, float ay) {
		// Maps a view touch into the unrotated image frame using the square side W. For example,
		// nRotate 1 with a touch at (100, 300) on W = 1080 gives x = 300, y = 980; values 0, 4 and
		// any other value pass through unchanged.
		if(nRotate==0) {
			x=ax;
			y=ay;
		}
		else if(nRotate==1) {
			x=ay;
			y=metricsB.widthPixels-ax;
		}
		else if(nRotate==2) {
			x=metricsB.widthPixels-ax;
			y=metricsB.widthPixels-ay;
		}
		else if(nRotate==3) {
			x=metricsB.widthPixels-ay;
			y=ax;
		}
		else {
			x=ax;
			y=ay;
		}
	}
	//---SET X0 Y0 X1 Y1---
	public void setXAndY2(float ax0, float ay0, float ax1, float ay1) {
		// Applies the same per-rotation mapping as setXAndY to each of the two pointers.
		if(nRotate==0) {
			x0=ax0;
			y0=ay0;
			x1=ax1;
			y1=ay1;
		}
		else if(nRotate==1) {
			x0=ay0;
			y0=metricsB.widthPixels-ax0;
			x1=ay1;
			y1=metricsB.widthPixels-ax1;
		}
		else if(nRotate==2) {
			x0=metricsB.widthPixels-ax0;
			y0=metricsB.widthPixels-ay0;
			x1=metricsB.widthPixels-ax1;
			y1=metricsB.widthPixels-ay1;
		}
		else if(nRotate==3) {
			x0=metricsB.widthPixels-ay0;
			y0=ax0;
			x1=metricsB.widthPixels-ay1;
			y1=ax1;
		}
		else {
			x0=ax0;
			y0=ay0;
			x1=ax1;
			y1=ay1;
		}
	}
	public void toggleTooltip(){
		// Opening makes the popup visible before the animation and asks for the soft keyboard as
		// it starts; closing hides the keyboard first and sets the popup GONE only when the
		// animation ends, so the close animation stays visible. menu_visible flips at once in both
		// cases.
		if(!menu_visible){
			Animation animation = AnimationUtils.loadAnimation(FilterActivity.this, R.anim.open_menu);
			popupMenu.setVisibility(View.VISIBLE);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(inputCaption, 0);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			popupMenu.startAnimation(animation);
			menu_visible = true;
		}
		else{
			Animation animation = AnimationUtils.loadAnimation(FilterActivity.this, R.anim.close_menu);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputCaption.getWindowToken(), 0);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					popupMenu.setVisibility(View.GONE);
				}
			});
			popupMenu.startAnimation(animation);
			menu_visible = false;
		}
	}
	public void showBoxOfCaption(){
		// Also switches the T button to its pressed image so the button reflects that the caption
		// is showing.
		Animation animation=AnimationUtils.loadAnimation(FilterActivity.this, R.anim.show_caption);
		boxOfCaption.setVisibility(View.VISIBLE);
		boxOfCaption.startAnimation(animation);
		imageT.setImageDrawable(getResources().getDrawable(R.drawable.t_pressed));
		boxOfCaptionVisible=true;
	}
	public void hideBoxOfCaption(){
		// The box is set GONE only when the hide animation ends, so the animation stays visible.
		Animation animation=AnimationUtils.loadAnimation(FilterActivity.this, R.anim.hide_caption);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				boxOfCaption.setVisibility(View.GONE);
			}
		});
		boxOfCaption.startAnimation(animation);
		imageT.setImageDrawable(getResources().getDrawable(R.drawable.button_t));
		boxOfCaptionVisible=false;
	}
	//--SAVE IMAGE---
	public void saveImage(){
		// The name comes from the current time in milliseconds, so two saves in the same
		// millisecond would share a name.
		mfileNamePath = System.currentTimeMillis() + ".jpg";
		String textFromCaption = inputCaption.getText().toString().trim();
		// A blank caption becomes null, so GLImage receives no caption.
		if(textFromCaption.length()==0)textFromCaption=null;
		// Shows the public Pictures path under the same "Graphic" folder name that saveToPictures
		// receives.
		wS.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Graphic/"+mfileNamePath);
		progressBar.setVisibility(View.VISIBLE);
		// The progress bar is hidden again in onPictureSaved.
		mGLImage.saveToPictures("Graphic", textFromCaption, mfileNamePath, this);
	}
	public void rotateImage(View v){
		// The count is not reduced here; Save reduces it before mapping it.
		nRotate++;
		mGLImage.setRotationSurface(nRotate);
	}
	/**
	 * The value is reduced into 0..4 before being mapped to a Rotation; 0 (never turned) and 4
	 * (a full turn) are NORMAL.
	 */
	public void Save(View v){
		// For example, a count of 7 becomes 3 and gives ROTATION_270.
		while(nRotate>4)
			nRotate-=4;
		switch(nRotate){
		case 1:
			Global.rotation=GLImageRenderer.Rotation.ROTATION_90;
			break;
		case 2:
			Global.rotation=GLImageRenderer.Rotation.ROTATION_180;
			break;
		case 3:
			Global.rotation=GLImageRenderer.Rotation.ROTATION_270;
			break;
		case 0: case 4:
			Global.rotation=GLImageRenderer.Rotation.NORMAL;
			break;
		}
		saveImage();
	}
	public void CameraRoll(View v){
			Intent intent = new Intent(this, FilterActivity.class);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	public void Caption(View v){
		toggleTooltip();
	}
	public void Cancel(View v){
		// Clearing the field fires the watcher, which hides the caption box if it was shown.
		inputCaption.setText("");
		toggleTooltip();
	}
	public void Ok(View v){
		// Applies the same show and hide rule as the watcher before closing the popup.
		String text=inputCaption.getText().toString();
		if(text.length()>0) {
			caption.setText(text.trim());
			if(!boxOfCaptionVisible)showBoxOfCaption();
		}
		else {
			if(boxOfCaptionVisible)hideBoxOfCaption();
		}
		toggleTooltip();
	}
	public void Blur(View v) {
		if(blurOn) {
			blurOn=false;
			imageBlur.setImageDrawable(getResources().getDrawable(R.drawable.button_blur));
		}
		else {
			blurOn=true;
			imageBlur.setImageDrawable(getResources().getDrawable(R.drawable.blur_pressed));
		}
		// Rebuilding the current filter yields the other variant class, so switchFilterTo replaces
		// it.
		switchFilter(filter_n);
	}
	public void Rotate(View v) {
		// Wraps 5 back to 1, so after the first press the count runs 1 to 4, with 4 meaning no
		// rotation.
		nRotate++;
		while(nRotate>4)
			nRotate-=4;
		mGLImage.setRotationSurface(nRotate);
	}
	public void Crop(View v) {
		crop();
	}
	public void switchFilter(int position) {
		// Each index builds a new instance; blur variants receive the current centre, radius and
		// this activity. An index outside 0 to 21 throws.
		switch (position) {
		case 0:
			if(blurOn) {
				switchFilterTo(new GLImageBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageFilter());
			}
			break;
		case 1:
			if(blurOn) {
				switchFilterTo(new GLImageVestaBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageVesta());
			}
			break;
		case 2:
			if(blurOn) {
				switchFilterTo(new GLImageGeorgiaBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageGeorgia());
			}
			break;
		case 3:
			if(blurOn) {
				switchFilterTo(new GLImageSaharaBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageSahara());
			}
			break;
		case 4:
			if(blurOn) {
				switchFilterTo(new GLImagePolaroidBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImagePolaroid());
			}
			break;
		case 5:
			if(blurOn) {
				switchFilterTo(new GLImageValenciaBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageValencia());
			}
			break;
		case 6:
			if(blurOn) {
				switchFilterTo(new GLImageVintageBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageVintage());
			}
			break;
		case 7:
			if(blurOn) {
				switchFilterTo(new GLImageRetroBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageRetro());
			}
			break;
		case 8:
			if(blurOn) {
				switchFilterTo(new GLImageLunaBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageLuna());
			}
			break;
		case 9:
			if(blurOn) {
				switchFilterTo(new GLImageHeraBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageHera());
			}
			break;
		case 10:
			if(blurOn) {
				switchFilterTo(new GLImageFortunaBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageFortuna());
			}
			break;
		case 11:
			if(blurOn) {
				switchFilterTo(new GLImageNataBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageNata());
			}
			break;
		case 12:
			if(blurOn) {
				switchFilterTo(new GLImageDianaBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageDiana());
			}
			break;
		case 13:
			if(blurOn) {
				switchFilterTo(new GLImagePixelateBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImagePixelate());
			}
			break;
		case 14:
			if(blurOn) {
				switchFilterTo(new GLImageSepiaBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageSepia());
			}
			break;
		case 15:
			if(blurOn) {
				switchFilterTo(new GLImageGrayscaleBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageGrayscale());
			}
			break;
		case 16:
			if(blurOn) {
				switchFilterTo(new GLImageSheBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageShe());
			}
			break;
		case 17:
			if(blurOn) {
				switchFilterTo(new GLImageMysteryBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageMystery());
			}
			break;
		case 18:
			if(blurOn) {
				switchFilterTo(new GLImageFochBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageFoch());
			}
			break;
		case 19:
			if(blurOn) {
				switchFilterTo(new GLImageLockyBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageLocky());
			}
			break;
		case 20:
			if(blurOn) {
				switchFilterTo(new GLImageToasterBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageToaster());
			}
			break;
		case 21:
			if(blurOn) {
				switchFilterTo(new GLImageQuakBlur(posX, posY, radius, this));
			}
			else {
			switchFilterTo(new GLImageQuak());
			}
			break;
		default:
			throw new IllegalStateException("No filter of that type!");
		}
		// Stored only after the switch, so an index that throws leaves filter_n unchanged.
		filter_n=position;
		mGLImage.requestRender();
		highlightFilter(position);
	}
	private void switchFilterTo(final GLImageFilter filter) {
		// The filter is replaced only when none is set or the class differs; asking again for the
		// same class keeps the existing instance and its adjuster, so only a redraw follows.
		if (mFilter == null
				|| (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
			mFilter = filter;
			mGLImage.setFilter(mFilter);
			mFilterAdjuster = new GLImageTools.FilterAdjuster(mFilter);
		}
	}
	private void highlightFilter(int n) {
		// Gives the new row the highlight background, clears the previous row and records the
		// index; asking for the current row does nothing.
		if(n_filter!=n) {
			layouts[n].setBackgroundResource(R.drawable.bg_filter);
			if(n_filter>-1)layouts[n_filter].setBackgroundColor(getResources().getColor(android.R.color.transparent));
			n_filter=n;
		}
	}
	public void Saved(View v){
		saved();
	}
	private void saved() {
		// Toggles the save panel: hiding sets it GONE when the animation ends, showing makes it
		// visible before the animation starts.
		if(saved_visible){
			Animation animation=AnimationUtils.loadAnimation(FilterActivity.this, R.anim.hide_caption);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					saveBG.setVisibility(View.GONE);
				}
			});
			saveBG.startAnimation(animation);
			saved_visible=false;
		}
		else{
			Animation animation=AnimationUtils.loadAnimation(FilterActivity.this, R.anim.show_caption);
			saveBG.setVisibility(View.VISIBLE);
			saveBG.startAnimation(animation);
			saved_visible=true;
		}
	}
	public void Share(View v) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.setType("image/*");
		// shareUri is set in onPictureSaved, so it is null before any save finishes.
		shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
	}
	public void Exit(View v){
		saveBG.setVisibility(View.GONE);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	@Override
	public void onPictureSaved(Uri uri) {
		// Called through GLImage once saving finishes; it stores the Uri for Share and toggles the
		// save panel, which is hidden at this point unless the user opened it.
		progressBar.setVisibility(View.GONE);
		shareUri=uri;
		isSaved=true;
		saved();
	}
	Uri shareUri;
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isProcess=false;
		// Back closes the save panel first, then the caption popup, and leaves the screen only
		// when neither is open.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			isProcess = true;
			if(saved_visible)saved();
			else if(menu_visible)toggleTooltip();
			else onBackPressed();
		} 
		else if(keyCode == KeyEvent.KEYCODE_MENU) {
			isProcess = true;
			// Menu toggles the save panel only after a save has finished.
			if (isSaved) saved();
		} 
		else isProcess = super.onKeyDown(keyCode, event);
		return isProcess;
	}
	DisplayImageOptions options;
		
		
		
	public void recycleImage(){
		// Skipped when init never ran, since mGLImage is then null.
		if(mGLImage!=null)mGLImage.recycleImage();
	}
	public void crop(){
		// Everything stored here is read back by onCreate in the next instance when Global.inCrop
		// is true.
		Global.posX=posX;
		Global.posY=posY;
		Global.filter=filter_n;
		Global.blurOn=blurOn;
		Global.radius=radius;
		Global.inCrop=true;
		// Kept so that a launch with mode 2 can reopen this file.
		Global.lastFile=Global.file;
		if(boxOfCaptionVisible){
			Global.caption=caption.getText().toString().trim();
			Global.isCaption=true;
		}
		else{
			Global.isCaption=false;
		}
		// The current a and b are kept in last_a and last_b, then both are reset to 1.
		Global.last_a=Global.a;
		Global.last_b=Global.b;
		Global.a=1;
		Global.b=1;
		Intent answerIntent = new Intent();
		// Returns mode 1 to the caller with RESULT_OK before closing.
		answerIntent.putExtra("data", 1);
		setResult(RESULT_OK, answerIntent);
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	/**
	 * The overlay text in filter_tools, bound in init and updated from the caption field.
	 */
	LobsterTextView caption;
}
