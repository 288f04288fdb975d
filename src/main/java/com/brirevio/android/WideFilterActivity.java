/*
 * Shows the picture from Global.file in an OpenGL surface sized to a kept aspect ratio and lets
 * the user pick one of 22 colour filters, each with a blurred variant whose focus point and radius
 * follow one- or two-finger drags. It also adds a caption over the picture, rotates it and saves
 * it. State passes to and from the crop flow through static fields on Global: crop() writes the
 * current filter, blur, focus and caption there and finishes, and onCreate reads them back when
 * Global.inCrop is set. init() must run before any filter switch, because it builds the views and
 * mGLImage that switchFilter and highlightFilter use. Saving goes through mGLImage.saveToPictures,
 * which reports back through onPictureSaved; that call stores the share Uri and opens the saved
 * panel.
 */
package com.brirevio.android;

import android.app.Activity;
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
import android.widget.HorizontalScrollView;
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

public class WideFilterActivity extends Activity implements GLImage.OnPictureSavedListener{
	
	/**
	 * Request code checked in onActivityResult; a RESULT_OK result under it reloads Global.file
	 * into the GL view.
	 */
	private static final int FROM_CROP = 14;
	LobsterTextView caption;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
    private GLImage mGLImage;
    GLSurfaceView gl;
    private GLImageFilter mFilter;
    private GLImageTools.FilterAdjuster mFilterAdjuster;
    private int last_mode = 0; // 0 - нет, 1 - одно касание, 2 - два касания
    
    String mfileNamePath;
    boolean isSaved = false;
    boolean blurOn = false;
    boolean saved_visible = false;
    Uri shareUri;
    /**
     * Count of quarter turns asked for. Rotate folds it into 1..4, rotateImage leaves it unfolded,
     * and Save folds it into 0..4. setXAndY and setXAndY2 read it to map touches back into picture
     * coordinates.
     */
    int nRotate = 0;
    /**
     * Index (0..21) of the filter last applied by switchFilter. Blur uses it to rebuild the same
     * filter with or without blur, and crop stores it in Global.filter.
     */
    int filter_n = 0;
    RelativeLayout[] filters = new RelativeLayout[50];
    /**
     * Value of the "data" extra; 2 restores the file and ratio that were saved before a crop.
     */
    int photoFromGallery = -1;
    
    int lastPos = -1;
   
    RelativeLayout boxOfCaption, popupMenu;
    HorizontalScrollView menuFilters;
    boolean menu_visible = false;
    
    private RelativeLayout saveBG;
    
    RelativeLayout[] layouts = new RelativeLayout[30];	
    ImageView[] images = new ImageView[30];		
    boolean boxOfCaptionVisible = false;
    boolean filters_visible = false;
    boolean menu_scale_visible = false;
    
    private int number_of_filters = 21;
	String[] imageUrls = { 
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
			 "drawable://2130837586"};
	
	int[] ids_of_imageview = {R.id.imageHoriz0, R.id.imageHoriz1, R.id.imageHoriz2, R.id.imageHoriz3, 
							  R.id.imageHoriz4, R.id.imageHoriz5, R.id.imageHoriz6, R.id.imageHoriz7, 
							  R.id.imageHoriz8, R.id.imageHoriz9, R.id.imageHoriz10, R.id.imageHoriz11,
							  R.id.imageHoriz12, R.id.imageHoriz13, R.id.imageHoriz14, R.id.imageHoriz15,
							  R.id.imageHoriz16, R.id.imageHoriz17, R.id.imageHoriz18, R.id.imageHoriz19, 
							  R.id.imageHoriz20, R.id.imageHoriz21};
	
	int[] ids_of_layout = {R.id.bg_rel0, R.id.bg_rel1, R.id.bg_rel2, R.id.bg_rel3, 
			  R.id.bg_rel4, R.id.bg_rel5, R.id.bg_rel6, R.id.bg_rel7, 
			  R.id.bg_rel8, R.id.bg_rel9, R.id.bg_rel10, R.id.bg_rel11,
			  R.id.bg_rel12, R.id.bg_rel13, R.id.bg_rel14, R.id.bg_rel15,
			  R.id.bg_rel16, R.id.bg_rel17, R.id.bg_rel18, R.id.bg_rel19, 
			  R.id.bg_rel20, R.id.bg_rel21}; //21
	
	
	int n_filter = -1;	// id нажатого фильтра (чтобы не накладывать проверки с одинаковыми)
	EditText inputCaption;
	DisplayImageOptions options;
	ImageView imageBlur,  imageFilters;
	TextView wS;
	
	DisplayMetrics metricsB;
	/**
	 * Preview ratio: the GL view's height is screen width * scaleB / scaleA. The touch handler and
	 * the rotation mappers divide by this same height.
	 */
	int scaleA, scaleB;
	
	float x, y;
	float x0, y0, x1, y1;
	float last_x, last_y, last_x0, last_y0, last_x1, last_y1;
    /**
     * Blur focus as fractions of the preview's width and height; 0.5, 0.5 is the centre.
     */
    float posX = 0.5f;
    float posY = 0.5f; 
    /**
     * Blur radius handed to the blur filters; a two-finger spread sets it to 2.4 minus the
     * normalised distance between the fingers.
     */
    float radius = 2.2f;
	
    ImageView imageT;
    ProgressBar progressBar;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.widefilter_activity);
		
		// Without extras there is nothing to edit, so the activity finishes at once.
		if (getIntent().getExtras() != null){
			photoFromGallery = getIntent().getExtras().getInt("data");
			
			if (photoFromGallery == 2){		// загружаем последний объект
				// The ratio is restored along with the file, so that init sizes the preview for
				// the picture as it was before the crop.
				Global.file = Global.lastFile;
				Global.a = Global.last_a;
				Global.b = Global.last_b;
			}
			else if(Global.lastFile != null){
				
				// удаляем старое изображение после crop
				Global.lastFile.delete();
				Global.lastFile = null;
			}
			
			// если не кадрировали
			if(Global.fullFile == null){
				// If no picture is set, init is skipped and the activity stays open. onResume then
				// finishes it, because Global.fullFile is still null.
				if (Global.file == null) return;
				else
					Global.fullFile = Global.file;
			}	
			// init creates mGLImage and the filter views, so it must come before setImage and any
			// switchFilter call.
			init();
			
			// OpenCV reads the file's path into a Mat, which becomes the GL source image.
			Mat mat = Highgui.imread(Uri.fromFile(Global.file).getPath());
	        mGLImage.setImage(mat);
	        
	        // если возвращаемся с кадрирования с сохранением изменений
	        if (Global.inCrop){
	        	
	        	// Focus and radius are restored before switchFilter, because the blur filter it
	        	// builds takes them in its constructor.
	        	posX = Global.posX;
	        	posY = Global.posY;
	        	radius = Global.radius;
	        	
	        	// подпись
	        	if (Global.isCaption){
	        		showBoxOfCaption();
	        		inputCaption.setText(Global.caption);
	        	}	
	        	// блюр
	        	blurOn = Global.blurOn;
				if (blurOn)
					imageBlur.setImageDrawable(getResources().getDrawable(R.drawable.blur_pressed));
				
				// фильтр
				filter_n = Global.filter;
				// Global.filter holds the index that crop() saved; switchFilter rebuilds it,
				// honouring the blurOn value restored just above.
				if (filter_n > -1)
					switchFilter(filter_n);
	
	        }
	        
	        // Cleared so that a later entry that is not a return from crop does not reapply stale
	        // saved state.
	        Global.inCrop = false;
				
			// Static reference to this activity, left for other code to reach.
			Global.wfAct = this;

		}
		else
			finish();

	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// With no picture to show, the screen closes with the same slide-out used by back.
		if (Global.fullFile == null){
			finish();
            this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}	

        // Loads OpenCV's native library inside the app process, without a separate manager app.
        OpenCVLoader.initDebug();
	}
	
	 @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      switch(requestCode) { 
	      case FROM_CROP:
	        if (resultCode == RESULT_OK) { 

	        	// Reloads from the File object directly, unlike onCreate, which goes through an
	        	// OpenCV Mat.
	        	mGLImage.setImage(Global.file);
	        	
	        }
	        break;
	      }
	  }	
	 
	@Override
	public void onBackPressed() {
		finish();
        this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	} 
	
	private void init() {
		
		// Display options for the image loader: cached in memory and drawn with 10-pixel rounded
		// corners.
		options = new DisplayImageOptions.Builder()
	    .cacheInMemory()
	    .displayer(new RoundedBitmapDisplayer(10))
	    .build();

		initFilters();

		// A positive Global.a means an explicit a:b ratio is kept. Otherwise the ratio is the free
		// picture's height / width in Global.customScale, taken in ten-thousandths.
		if (Global.a > 0){
			scaleA = Global.a;
			scaleB = Global.b;
		}	
		else{
			// Example: a customScale of 0.75 gives scaleB 7500 and scaleA 10000, so the preview is
			// three quarters as tall as it is wide.
			scaleB = Math.round(10000 * Global.customScale);
			scaleA = 10000;		
		}

		popupMenu = (RelativeLayout) findViewById(R.id.popup_menu);

		// fixLayout stacks the GL surface and the tools overlay, both given the same size, so the
		// caption box lies over the picture.
		RelativeLayout fixLayout = new RelativeLayout(this);
		gl = new GLSurfaceView(this);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		metricsB = new DisplayMetrics();
		display.getMetrics(metricsB);		
		
		// Height uses integer math. Example: a 1080-pixel-wide screen with scaleA 10000 and scaleB
		// 7500 gives 1080*7500/10000 = 810.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, metricsB.widthPixels*scaleB/scaleA);
		gl.setLayoutParams(params);
		fixLayout.setLayoutParams(params);
		
		RelativeLayout prev = (RelativeLayout) findViewById(R.id.prevPhoto);
		fixLayout.addView(gl);
		
		View toolsView = getLayoutInflater().inflate(R.layout.filter_tools, null);
		toolsView.setLayoutParams(params);
		fixLayout.addView(toolsView);
		caption = (LobsterTextView) toolsView.findViewById(R.id.captionTextView);
		boxOfCaption = (RelativeLayout) toolsView.findViewById(R.id.boxOfCaption);

		
		prev.addView(fixLayout);
		
		// GLImage draws into this surface; setImage, setFilter and requestRender all go through
		// it.
		mGLImage = new GLImage(this);
		mGLImage.setGLSurfaceView(gl);
		
		
		saveBG = (RelativeLayout)findViewById(R.id.saveBG);
	
		imageBlur = (ImageView)findViewById(R.id.ImageBlur);
		imageFilters = (ImageView)findViewById(R.id.ImageFilters); 
		menuFilters = (HorizontalScrollView)findViewById(R.id.filtersListView);
		wS = (TextView) findViewById(R.id.wS);
		inputCaption = (EditText) findViewById(R.id.caption);
		
		// Touches move the blur only while blurOn is set. The handler always returns true, so it
		// consumes every event even when blur is off.
		gl.setOnTouchListener(new View.OnTouchListener() {
			
		    @Override
		    public boolean onTouch(View v, MotionEvent e) {
		    	
		    	if (blurOn){ 
		        	
			    	// With one finger, the position is mapped for rotation up front. For two
			    	// fingers, setXAndY2 is called later.
			    	if (e.getPointerCount() < 2)
			    		setXAndY(e.getX(), e.getY());

			        switch (e.getAction()) {
			            case MotionEvent.ACTION_MOVE:

			            	if (e.getPointerCount() < 2){
			            		if(last_mode == 2){
			            			// Right after lifting one of two fingers, the remaining finger
			            			// is near one of the last two-finger points. Moves within 14
			            			// px of either point are dropped, so the focus does not jump.
			            			if (Math.abs(last_x1-x) < 14 && Math.abs(last_y1-y) < 14   ||
			            				Math.abs(last_x0-x) < 14 && Math.abs(last_y0-y) < 14)
			            				return true;
			            			// Normalised by width, and by the preview height
			            			// width*scaleB/scaleA. Example: width 1080 with scaleA 4 and
			            			// scaleB 3 gives height 810; a touch at (540, 405) yields posX
			            			// 0.5 and posY 0.5.
			            			posX = x/metricsB.widthPixels;				
			            			posY = y/metricsB.widthPixels * scaleA / scaleB;
			            			last_mode = 1;
				            		last_x = x;
				            		last_y = y;				            			
			            		}
			            		else if(last_mode == 1){
			            			// A one-finger move counts only if it shifts by more than 3 px
			            			// on both axes. A purely horizontal or vertical drag leaves
			            			// the focus where it is.
			            			if (Math.abs(last_x-x) > 3 && Math.abs(last_y-y) > 3){
			    		        		posX = x/metricsB.widthPixels;				
				            			posY = y/metricsB.widthPixels * scaleA / scaleB;
				            			last_mode = 1;
					            		last_x = x;
					            		last_y = y;    			            				
			            			}
			            			else
			            				return true;
			            		}
			            		else if (last_mode == 0){
			    		        	posX = x/metricsB.widthPixels;				
			            			posY = y/metricsB.widthPixels * scaleA / scaleB;
			            			last_mode = 1;
				            		last_x = x;
				            		last_y = y;    
			            		}
			            		else return true;
			            	}
				    		else{
				        		// обрабатываем радиальный фильтр
	
				        		setXAndY2(e.getX(0), e.getY(0), e.getX(1), e.getY(1));


				        		if(last_mode == 2){
			            			// A two-finger move is ignored while either finger stays
			            			// within 3 px of its last point.
			            			if (Math.abs(last_x0-x0) < 3 && Math.abs(last_y0-y0) < 3   ||
			            				Math.abs(last_x1-x1) < 3 && Math.abs(last_y1-y1) < 3)	
			            				return true;
			            			// Focus becomes the midpoint of the two fingers. Radius is 2.4
			            			// minus their distance, with x scaled by width and y by
			            			// preview height. Example on 1080x810: fingers at (270,405)
			            			// and (810,405) give a normalised distance of 0.5, so the
			            			// radius is 1.9. Spreading the fingers wider lowers the
			            			// radius.
			            			posX = (x0+x1)/(metricsB.widthPixels*2f);				
			            			posY = (y0+y1)/(metricsB.widthPixels*2f * scaleB / scaleA);
			            			radius = 2.4f - (float)Math.sqrt((x0-x1)*(x0-x1)/((float)metricsB.widthPixels * metricsB.widthPixels) 
			            					+ (y0-y1)*(y0-y1)/((float)metricsB.widthPixels * scaleB / scaleA * metricsB.widthPixels * scaleB / scaleA));	            			
			            			last_mode = 2;
				            		last_x0 = x0;
				            		last_y0 = y0;
				            		last_x1 = x1;
				            		last_y1 = y1;	            			
			            		}
			            		else if(last_mode == 1){

			            			// Coming from one finger, the two-finger values apply at once,
			            			// without the jitter guard.
			            			posX = (x0+x1)/(metricsB.widthPixels*2f);				
			            			posY = (y0+y1)/(metricsB.widthPixels*2f * scaleB / scaleA);
			            			radius = 2.4f - (float)Math.sqrt((x0-x1)*(x0-x1)/((float)metricsB.widthPixels * metricsB.widthPixels) 
			            					+ (y0-y1)*(y0-y1)/((float)metricsB.widthPixels * scaleB / scaleA * metricsB.widthPixels * scaleB / scaleA));	            			
			            			last_mode = 2;
				            		last_x0 = x0;
				            		last_y0 = y0;
				            		last_x1 = x1;
				            		last_y1 = y1;	            			
			            		}
			            		else if (last_mode == 0){

			            			posX = (x0+x1)/(metricsB.widthPixels*2f);				
			            			posY = (y0+y1)/(metricsB.widthPixels*2f * scaleB / scaleA);
			            			radius = 2.4f - (float)Math.sqrt((x0-x1)*(x0-x1)/((float)metricsB.widthPixels * metricsB.widthPixels) 
			            					+ (y0-y1)*(y0-y1)/((float)metricsB.widthPixels * scaleB / scaleA * metricsB.widthPixels * scaleB / scaleA));	            			
			            			last_mode = 2;
				            		last_x0 = x0;
				            		last_y0 = y0;
				            		last_x1 = x1;
				            		last_y1 = y1;	            			       			            			
			            		}
			            		else return true;
			            	}	
			            	break;				        		
			            // Down and up leave the focus unchanged but still reach the
			            // adjust-and-render step below.
			            case MotionEvent.ACTION_DOWN: 
			        		break;
			     	case MotionEvent.ACTION_UP:
			            	break;
			        }
			        // The adjuster exists only after switchFilterTo has installed a filter. It
			        // pushes focus and radius into the current filter before the redraw.
			        if (mFilterAdjuster != null){
						mFilterAdjuster.adjust(posX, posY, radius);
					}

					mGLImage.requestRender();
		    	}
		        return true;
		    }
	
		});
		
		
		
        // n_filter starts at -1, so this marks the first tile without clearing any other.
        highlightFilter(0);
		imageT = (ImageView)findViewById(R.id.ImageT);
		progressBar = (ProgressBar)findViewById(R.id.progressBarSave);
		
		inputCaption.addTextChangedListener(captionTextWatcher);

		// если пришли с камеры
		if (Global.fromCamera){
			
			// блюр
			if(Global.cameraBlurOn){
				blurOn = true;
				imageBlur.setImageDrawable(getResources().getDrawable(R.drawable.blur_pressed));
			}
			// фильтр
			if(Global.camera_filter > -1)
				switchFilter(Global.camera_filter);
			
			Global.fromCamera = false;
		}		
	}
	

	/**
	 * Click targets for the filter tiles. Each passes a fixed index to switchFilter, in the same
	 * order as its cases, 0 through 21.
	 */
	public void Normal(View v) {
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

	
	/**
	 * Runs number_of_filters+1 = 22 times, filling indices 0..21 to match the 22 ids in each id
	 * array; the arrays have room for 30.
	 */
	public void initFilters(){
		
		for (int i=0; i<number_of_filters+1; i++){
			
			layouts[i] = (RelativeLayout)findViewById(ids_of_layout[i]);
			images[i] = (ImageView)findViewById(ids_of_imageview[i]);
	
		}
	}
	
	/**
	 * Maps a screen touch into unrotated picture coordinates. Example: with nRotate 1 on a
	 * 1080-wide screen, a touch at (100, 200) becomes x 200, y 980. Values of 4 or more fall to
	 * the else branch and are left unchanged, like 0.
	 */
	public void setXAndY(float xE, float yE) {
		
		if (nRotate == 0){
			x = xE;
			y = yE;
		}
		else if (nRotate == 1){
			x = yE;
			y = metricsB.widthPixels - xE;
		}
		else if (nRotate == 2){
			x = metricsB.widthPixels - xE;
			y = (float)metricsB.widthPixels * scaleB / scaleA - yE;
		}
		else if (nRotate == 3){
			x = (float)metricsB.widthPixels * scaleB / scaleA - yE;
			y = xE;
		}
		else{
			x = xE;
			y = yE;
		}
	}

	/**
	 * Same mapping as setXAndY, applied to each of two fingers.
	 */
	public void setXAndY2(float xE0, float yE0, float xE1, float yE1) {
		
		if (nRotate == 0){
			x0 = xE0;
			y0 = yE0;
			x1 = xE1;
			y1 = yE1;
		}
		else if (nRotate == 1){
			x0 = yE0;
			y0 = metricsB.widthPixels - xE0;
			x1 = yE1;
			y1 = metricsB.widthPixels - xE1;
		}
		else if (nRotate == 2){
			x0 = metricsB.widthPixels - xE0;
			y0 = (float)metricsB.widthPixels * scaleB / scaleA - yE0;
			x1 = metricsB.widthPixels - xE1;
			y1 = (float)metricsB.widthPixels * scaleB / scaleA - yE1;
		}
		else if (nRotate == 3){
			x0 = (float)metricsB.widthPixels * scaleB / scaleA - yE0;
			y0 = xE0;
			x1 = (float)metricsB.widthPixels * scaleB / scaleA - yE1;
			y1 = xE1;
		}
		else{
			x0 = xE0;
			y0 = yE0;
			x1 = xE1;
			y1 = yE1;
		}			
	}	
	
	
	/**
	 * Opens or closes the caption entry popup and shows or hides the keyboard as the animation
	 * starts. On close, the popup becomes GONE only at animation end, so it stays visible while it
	 * slides out.
	 */
	public void toggleTooltip() {

        if (!menu_visible){
        	Animation animation = AnimationUtils.loadAnimation(this,R.anim.open_menu);

        	popupMenu.setVisibility(View.VISIBLE);

        	animation.setAnimationListener(new Animation.AnimationListener() {

        		@Override
        		public void onAnimationEnd(Animation animation) {
        		}

        		@Override
        		public void onAnimationRepeat(Animation animation) {
        		}

        		@Override
        		public void onAnimationStart(Animation animation) {
        			InputMethodManager mgr = (InputMethodManager) WideFilterActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        			 mgr.showSoftInput(inputCaption, 0);	
        		}
        	});

        	popupMenu.startAnimation(animation);
        	// The flag flips as soon as the animation starts, so a second call during the
        	// animation runs the opposite animation.
        	menu_visible = true;
        }
        else{
        	Animation animation = AnimationUtils.loadAnimation(this,R.anim.close_menu);
        	
        	animation.setAnimationListener(new Animation.AnimationListener() {

        		@Override
        		public void onAnimationEnd(Animation animation) {
        			popupMenu.setVisibility(View.GONE);		
        		}

        		@Override
        		public void onAnimationRepeat(Animation animation) {
        		}

        		@Override
        		public void onAnimationStart(Animation animation) {

        			InputMethodManager mgr = (InputMethodManager) WideFilterActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        			mgr.hideSoftInputFromWindow(inputCaption.getWindowToken(), 0);
        			
        		}
        	});
        	
        	popupMenu.startAnimation(animation);
        	menu_visible = false;
        }	

    }  
	
	
	   /**
	    * Shows the caption overlay on the picture and switches the T button to its pressed image.
	    */
	   public void showBoxOfCaption() {
	    	Animation animation = AnimationUtils.loadAnimation(this,R.anim.show_caption);
	    	boxOfCaption.setVisibility(View.VISIBLE);
	    	boxOfCaption.startAnimation(animation);
	    	
	    	imageT.setImageDrawable(getResources().getDrawable(R.drawable.t_pressed));
	    	
	    	boxOfCaptionVisible = true;
	    }

	    /**
	     * The overlay is hidden only when the animation ends; the button image and the flag change
	     * at once.
	     */
	    public void hideBoxOfCaption() {
	    	
	    	Animation animation = AnimationUtils.loadAnimation(this,R.anim.hide_caption);
	    	animation.setAnimationListener(new Animation.AnimationListener() {

	    		@Override
	    		public void onAnimationEnd(Animation animation) {
	    			boxOfCaption.setVisibility(View.GONE);

	    		}

	    		@Override
	    		public void onAnimationRepeat(Animation animation) {
	    		}

	    		@Override
	    		public void onAnimationStart(Animation animation) {
	    		}
	    	});
	    	
	    	boxOfCaption.startAnimation(animation);
	    	
	    	imageT.setImageDrawable(getResources().getDrawable(R.drawable.button_t));

	    	boxOfCaptionVisible = false;
	    }    	

	
	/**
	 * The file name comes from the current time in milliseconds. A blank or whitespace-only
	 * caption is passed as null. The progress bar stays visible until onPictureSaved hides it.
	 */
	public void saveImage(){
    	
		mfileNamePath = System.currentTimeMillis() + ".jpg";
		String textFromCaption = inputCaption.getText().toString().trim();
		
		if (textFromCaption.length() == 0)
			textFromCaption = null;

		wS.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Graphic/"+mfileNamePath);
		progressBar.setVisibility(View.VISIBLE);
		mGLImage.saveToPictures("Graphic", textFromCaption, mfileNamePath, WideFilterActivity.this);
	}

	/**
	 * Increments without folding; Save folds the value before mapping it to a rotation.
	 */
	public void rotateImage(View v){
		nRotate++;
		
		mGLImage.setRotationSurface(nRotate);
	}	
	
    public void Save(View v){
    	
    	// nRotate is folded into 0..4; 0 (no rotation requested) and 4 (a full turn) are stored
    	// as NORMAL.
    	while (nRotate > 4)
			nRotate -= 4;   	
    	// Stores the folded turn count in Global.rotation as a renderer rotation before the save
    	// starts.
    	switch (nRotate){
    		case 1:
    				Global.rotation = GLImageRenderer.Rotation.ROTATION_90;
    				break;
    		case 2:
    				Global.rotation = GLImageRenderer.Rotation.ROTATION_180; 
    			    break;
    		case 3:
    			    Global.rotation = GLImageRenderer.Rotation.ROTATION_270; 
    				break;
    		case 0: case 4:
    			    Global.rotation = GLImageRenderer.Rotation.NORMAL;
    			    break;
    	}

    	saveImage();
    }
    
    /**
     * Opens FilterActivity with request code 1, not FROM_CROP.
     */
    public void CameraRoll(View v){
    	Intent intent = new Intent(this, FilterActivity.class);
        startActivityForResult(intent, 1);
        this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }
    
	public void Caption(View v){
		toggleTooltip();
	}
	
	public void Cancel(View v){
		
		// Clearing the text fires captionTextWatcher, which hides the caption overlay if it is
		// shown.
		inputCaption.setText("");
		toggleTooltip();

	}

	/**
	 * Same show-or-hide rule as the text watcher, then the popup closes. The overlay shows the
	 * trimmed text.
	 */
	public void Ok(View v){
		
		String s = inputCaption.getText().toString();
		if (s.length() > 0){
			caption.setText(s.trim());
			
			if (!boxOfCaptionVisible)
				showBoxOfCaption();
		}
		else{
			if (boxOfCaptionVisible)
				hideBoxOfCaption();
		}	
		
		toggleTooltip();
	}	
	
	
	
	/**
	 * Flips blur and rebuilds the current filter. The blurred and plain variants are different
	 * classes, so switchFilterTo always swaps the filter in here.
	 */
	public void Blur(View v){
		if (blurOn){
			blurOn = false;
			imageBlur.setImageDrawable(getResources().getDrawable(R.drawable.button_blur));
		}	
		else{
			blurOn = true;
			imageBlur.setImageDrawable(getResources().getDrawable(R.drawable.blur_pressed));

		}	
		
		switchFilter(filter_n);
	}
	

	public void Rotate(View v){
		
		nRotate++;
		
		while (nRotate > 4)
			nRotate -= 4;  	
		
		mGLImage.setRotationSurface(nRotate);

	}	
	
	public void Crop(View v){
		crop();	
	}
	
	/**
	 * Saves the editing state into Global for onCreate to restore after the crop. It sets
	 * Global.lastFile, which a return with data 2 loads back. The current ratio goes into last_a
	 * and last_b, and a and b become 1:1. Then the screen returns data 1 to its caller and
	 * finishes.
	 */
	public void crop(){
		
    	Global.posX = posX;
    	Global.posY = posY;
    	Global.filter = filter_n;
    	Global.blurOn = blurOn;
    	Global.radius = radius;
    	
    	Global.inCrop = true;
    	
    	Global.lastFile = Global.file;
    	
    	if (boxOfCaptionVisible){
    		Global.caption = caption.getText().toString().trim();
    		Global.isCaption = true;
    	}
    	else
    		Global.isCaption = false;
		
		Global.last_a = Global.a;
		Global.last_b = Global.b;
		
		Global.a = 1;
		Global.b = 1;
		
	   	Intent answerIntent = new Intent();
		answerIntent.putExtra("data", 1);
        setResult(Activity.RESULT_OK, answerIntent);
		finish();
        this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}	
	
	// текущий выбранный фильтр id = n
	public void switchFilter(int n) {

		switch (n) {
			case 0: 
				if (blurOn)	
					switchFilterTo(new GLImageBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageFilter());
				break;
			case 1:
				if (blurOn)
					switchFilterTo(new GLImageVestaBlur(posX, posY, radius, this));
				else{
					switchFilterTo(new GLImageVesta());
				}
				break;
			case 2:
				if (blurOn)	
					switchFilterTo(new GLImageGeorgiaBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageGeorgia());				
				break;
			case 3: 
				if (blurOn)	
					switchFilterTo(new GLImageSaharaBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageSahara());				
				break;
			case 4: 
				if (blurOn)	
					switchFilterTo(new GLImagePolaroidBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImagePolaroid());				
				break;	
			case 5: 
				if (blurOn)	
					switchFilterTo(new GLImageValenciaBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageValencia());				
				break;
			case 6: 
				if (blurOn)	
					switchFilterTo(new GLImageVintageBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageVintage());				
				break;
			case 7: 
				if (blurOn)	
					switchFilterTo(new GLImageRetroBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageRetro());				
				break;	
			case 8: 
				if (blurOn)	
					switchFilterTo(new GLImageLunaBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageLuna());				
				break;
			case 9: 
				if (blurOn)	
					switchFilterTo(new GLImageHeraBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageHera());				
				break;					
			case 10: 
				if (blurOn)	
					switchFilterTo(new GLImageFortunaBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageFortuna());				
				break;

			case 11: 
				if (blurOn)	
					switchFilterTo(new GLImageNataBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageNata());				
				break;
			case 12: 
				if (blurOn)	
					switchFilterTo(new GLImageDianaBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageDiana());				
				break;
			case 13: 
				if (blurOn)	
					switchFilterTo(new GLImagePixelateBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImagePixelate());				
				break;	
			case 14: 
				if (blurOn)	
					switchFilterTo(new GLImageSepiaBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageSepia());				
				break;	
			case 15: 
				if (blurOn)	
					switchFilterTo(new GLImageGrayscaleBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageGrayscale());				
				break;	
			case 16: 
				if (blurOn)	
					switchFilterTo(new GLImageSheBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageShe());				
				break;		
			case 17: 
				if (blurOn)	
					switchFilterTo(new GLImageMysteryBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageMystery());				
				break;
			case 18: 
				if (blurOn)	
					switchFilterTo(new GLImageFochBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageFoch());				
				break;
			case 19: 
				if (blurOn)	
					switchFilterTo(new GLImageLockyBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageLocky());				
				break;	
			case 20: 
				if (blurOn)	
					switchFilterTo(new GLImageToasterBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageToaster());				
				break;	
			case 21: 
				if (blurOn)	
					switchFilterTo(new GLImageQuakBlur(posX, posY, radius, this));
				else
					switchFilterTo(new GLImageQuak());				
				break;					
				
			default: 
				throw new IllegalStateException("No filter of that type!");

		}
		
		filter_n = n;

    	mGLImage.requestRender();
    	
		highlightFilter(n);    	
	}
	
	
	
	public void Filters(View v){
		if (!filters_visible){
			
        	Animation animation = AnimationUtils.loadAnimation(this,R.anim.open_filters);
        	
	    	menuFilters.setVisibility(View.VISIBLE);
	    	menuFilters.startAnimation(animation);
	    	
	    	filters_visible = true;
	    	imageFilters.setBackgroundResource(R.drawable.filters_f_pressed);
		}
		else{
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.close_filters);
        	
			animation.setAnimationListener(new Animation.AnimationListener() {

        		@Override
        		public void onAnimationEnd(Animation animation) {
        			menuFilters.setVisibility(View.GONE);		
        		}

        		@Override
        		public void onAnimationRepeat(Animation animation) {
        		}

        		@Override
        		public void onAnimationStart(Animation animation) {
        		}
        	});
        	
			menuFilters.startAnimation(animation);
			filters_visible = false;
			imageFilters.setBackgroundResource(R.drawable.button_filters_f);
		}	
		
	}
	
	
	
	  /**
	   * Swaps only when the new filter's class differs, so picking the same filter again keeps the
	   * existing instance and adjuster. Example: Vesta to Vesta does nothing, while Vesta to
	   * VestaBlur replaces both. A null filter is installed only when none is set yet.
	   */
	  private void switchFilterTo(final GLImageFilter filter) {
	        if (mFilter == null
	                || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
	            mFilter = filter;
	            mGLImage.setFilter(mFilter);
	            mFilterAdjuster = new GLImageTools.FilterAdjuster(mFilter);
	        }
	    }
		
	
	/**
	 * Marks tile n and clears the background of the previously marked one. Repeating the same
	 * index does nothing.
	 */
	private void highlightFilter(int n){
		
		if (n_filter != n){ 	// если фильтры не равны
			
			layouts[n].setBackgroundResource(R.drawable.bg_filter);

			if (n_filter > -1)
				layouts[n_filter].setBackgroundColor(getResources().getColor(android.R.color.transparent));
			n_filter = n;
		}
	}

    public void Saved(View v){
    	saved();
    }
    
	/**
	 * Toggles the saved panel: it hides after the fade-out ends, and shows at once before the
	 * fade-in.
	 */
	private void saved(){

    	if (saved_visible){
        	Animation animation = AnimationUtils.loadAnimation(this,R.anim.hide_caption);
        	animation.setAnimationListener(new Animation.AnimationListener() {

        		@Override
        		public void onAnimationEnd(Animation animation) {
        			saveBG.setVisibility(View.GONE);
        		}

        		@Override
        		public void onAnimationRepeat(Animation animation) {
        		}

        		@Override
        		public void onAnimationStart(Animation animation) {
        		}
        	});
        	saveBG.startAnimation(animation);
        	saved_visible = false;
    	}
    	else{
        	Animation animation = AnimationUtils.loadAnimation(this,R.anim.show_caption);
        	saveBG.setVisibility(View.VISIBLE);
        	saveBG.startAnimation(animation);
        	saved_visible = true;
    	}	
    }
    
	/**
	 * shareUri is set only by onPictureSaved, so it holds a value only after a save has finished.
	 */
	public void Share(View v){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    shareIntent.setType("image/*");
	    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
	    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
	}	
    
	public void Exit(View v){
		saveBG.setVisibility(View.GONE);
		finish();
        this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}	
	
    /**
     * Keeps the overlay in step with the entry field. onTextChanged and afterTextChanged both run
     * the same check, so each edit applies it twice. The second pass finds the visibility already
     * matching and only resets the text.
     */
    TextWatcher captionTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String s1 = inputCaption.getText().toString();
        	if (s1.length() > 0){
    			caption.setText(s1.trim());
    			
    			if (!boxOfCaptionVisible)
    				showBoxOfCaption();
    		}
    		else{
    			if (boxOfCaptionVisible)
    				hideBoxOfCaption();
    		}	
        }

        @Override
        public void afterTextChanged(Editable s) {
        	String s1 = inputCaption.getText().toString();
        	if (s1.length() > 0){
    			caption.setText(s1.trim());
    			
    			if (!boxOfCaptionVisible)
    				showBoxOfCaption();
    		}
    		else{
    			if (boxOfCaptionVisible)
    				hideBoxOfCaption();
    		}	
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    };
      

	
    /**
     * Called when saveToPictures finishes: hides the progress bar, keeps the Uri for Share,
     * enables the menu key's panel toggle and opens the saved panel.
     */
    @Override
    public void onPictureSaved(Uri uri) {
    	progressBar.setVisibility(View.GONE);
    	shareUri = uri;
    	isSaved = true;
    	saved();
    }
    
    /**
     * Back first closes the saved panel, then the caption popup, and only then leaves the screen.
     * Menu toggles the saved panel after a save and is consumed otherwise. Other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (saved_visible)
        		saved();
        	else if(menu_visible)
        		toggleTooltip();
        	else
                onBackPressed();
        } else {
        	if (keyCode == KeyEvent.KEYCODE_MENU){
        		if (isSaved)
        			saved();
        		else 
        			return true;
        	}
        	else
        		res = super.onKeyDown(keyCode, event);
        }

        return res;
    }		
	
	
	/**
	 * Releases the current image through GLImage; calling it before init does nothing, because
	 * mGLImage is still null.
	 */
	public void recycleImage(){
		if (mGLImage != null)
			mGLImage.recycleImage();
	}	
}
