/*
 * Shows a horizontal strip of device photos, newest first, and runs an edit flow. A photo picked
 * from the strip, the gallery or a camera goes to CropActivity. The crop result opens
 * FilterActivity or WideFilterActivity, and the filter screen's result either refreshes the strip
 * or recrops at another aspect. Files and the aspect ratio travel through static Global fields as
 * well as intent extras, so each launcher sets Global.file, Global.fullFile, Global.a and Global.b
 * before onActivityResult reads them. Request codes route each returned result, and the about and
 * camera panels are toggled with fade animations that the back and menu keys also drive.
 */
package com.brirevio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirevio.android.crop.CropActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirevio.android.image.display.CroppedAndRoundedBitmapDisplayer;
import com.brirevio.android.ui.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TitleActivity extends Activity {
	
	String TAG = "TitleActivity";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which screen returned.
	 */
	private static final int RESULT_CAMERA_ACTIVITY = 101, FROM_CROP = 14, REFRESH_LIST = 15, FROM_PICK = 17,STANDARD_CAMERA_ACTIVITY=108;
		
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	private RelativeLayout aboutBG,cameraBG;
	int count=0;
	/**
	 * inR gates the FROM_CROP branch of onActivityResult. onResume sets it true, and a cancelled
	 * crop sets it false so the same result does not start a second filter screen. The visible
	 * flags record the panels' target state and flip as soon as an animation starts.
	 */
	boolean inR=true, about_visible=false,camera_visible=false, menu_scale_visible =false;
	File sourceFile,outputFile;
	String sourcePath,outputPath;
	HorizontalListView listview;
	DisplayMetrics metricsB;

	
	/**
	 * Capacity of allPhotos and allUris, and the upper bound on how many MediaStore rows are
	 * loaded. The adapter reports this many slots even when fewer photos exist.
	 */
	int col_of_pict = 1000;
	
	public static final String DCIM = Environment.getExternalStoragePublicDirectory(
	        Environment.DIRECTORY_DCIM).toString();
	 public static final String DIRECTORY = DCIM + "/Camera";
	public static final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() 
			 + "/DCIM/Camera";
		 
		 /**
		  * Computed once at class load from the external storage root; getBucketId turns the path
		  * into the id string used in getCameraImages' selection.
		  */
		 public static final String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);
		 /**
		  * Parallel arrays filled by getCameraImagesIntoArray: allPhotos holds file URIs for the
		  * image loader, and allUris holds the raw paths read when a slot is clicked.
		  */
		 String [] allPhotos;
		 Uri []allUris;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.title_activity);	
				
		init();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-arms the crop result handling and reloads the strip. Because onResume follows
		// onCreate, this also replaces the adapter and listener set in init.
		inR=true;
		refreshListView();
		
	}
	
	 private void init(){
		 
		 // Rounded, cropped thumbnails cached in memory, with the placeholder shown while loading
		 // or for a null URI, such as the unfilled slots.
		 options = new DisplayImageOptions.Builder()
         .showStubImage(R.drawable.placeholder)
         .showImageForEmptyUri(R.drawable.placeholder) // Установить изображение, чтобы показать пустой URI.
         .cacheInMemory()
         .displayer(new CroppedAndRoundedBitmapDisplayer(10))
         .build(); 
		 
		 allPhotos = new String[col_of_pict];
		 allUris = new Uri[col_of_pict];
		 
		 getCameraImagesIntoArray(this);
		 
		aboutBG=(RelativeLayout)findViewById(R.id.aboutBG);
		cameraBG=(RelativeLayout)findViewById(R.id.cameraBG);
		
		listview=(HorizontalListView)findViewById(R.id.HLV);
		listview.setAdapter(new ItemAdapter());
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	         @Override
	         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	         	// Empty slots past the loaded photos have no image
	         	if(allUris[position] == null) return;

	     		// Global.fullFile keeps the chosen original while Global.file is repointed to the
	     		// output path; the REFRESH_LIST recrop later reads Global.fullFile as its source.
	     		Global.file = new File(allUris[position].toString());
	     		File selected = Global.file;
				Global.fullFile = Global.file;
				
				// The current millis in the name give each crop output a fresh file name.
				String putToPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/cr" + System.currentTimeMillis() + ".jpg";
				File putToFile =new File(putToPath);
				Global.file = putToFile;
				

				TitleActivity.this.scaleSelect(selected, putToFile,allUris[position].toString(),putToPath);
	        	 
	         }   
	     });
		
		Global.titleActivity = this;
		
	}
	
	/**
	 * Stores the four crop arguments in fields so crop() can launch the crop with them at 1:1.
	 */
	private void scaleSelect(File sourceFile, File outputFile, String sourcePath,String outputPath){
		this.sourceFile =sourceFile;
		this.outputFile = outputFile;
		this.sourcePath = sourcePath; this.outputPath = outputPath;
		crop();
	
	}
	
	public void crop(){
		toCrop(sourceFile, outputFile, sourcePath,outputPath, 1, 1);
	}

	
	
	/**
	 * count must be reset before refilling, because getCameraImagesIntoArray writes from index
	 * count onward.
	 */
	private void refreshListView(){
		count = 0;
		allPhotos = new String[col_of_pict];
		 allUris = new Uri[col_of_pict];
		getCameraImagesIntoArray(this);
		 
		listview.setAdapter(new ItemAdapter());
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	         @Override
	         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	         	// Empty slots past the loaded photos have no image
	         	if(allUris[position] == null) return;

	     		Global.file = new File(allUris[position].toString());
	     		File selected = Global.file;
				Global.fullFile = Global.file;
				
				String putToPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/cropped" + System.currentTimeMillis() + ".jpg";
				File putToFile =new File(putToPath);
				Global.file = putToFile;
				
				
				TitleActivity.this.scaleSelect(selected, putToFile,allUris[position].toString(),putToPath);
	        	 
	         }   
	     });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results are handled first. A cancelled crop inside the crop flow jumps to a
		// filter screen. A filter result resets state and may continue into the switch below.
		// Anything else returns.
		if(resultCode != Activity.RESULT_OK){
			if(requestCode == FROM_CROP && Global.inCrop){
				
		
				inR=false;
				Intent filterIntent;
				// Chooses the square filter screen only for a nonzero equal ratio. For example,
				// last_a=1 and last_b=1 open FilterActivity, while 0:0 or 4:3 open
				// WideFilterActivity. Extra data=2 marks this path; a normal crop result sends 1.
				if(Global.last_a != 0 && Global.last_a == Global.last_b){
				filterIntent = new Intent(this, FilterActivity.class);
				}else{
					filterIntent = new Intent(this, WideFilterActivity.class);
				}
				Global.a=Global.last_a;
				Global.b=Global.last_b;
				
				filterIntent.putExtra("data", 2);
				startActivityForResult(filterIntent, REFRESH_LIST);
				
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out); 
				
			}else{
				if(requestCode == REFRESH_LIST){
					// Clears the filter and camera flags and deletes Global.file, the crop output,
					// before dropping the file references. When data is present, the switch below
					// can still start a recrop.
					refreshListView();
					Global.blurOn=false;
					Global.camera_filter = -1;
					Global.fromCamera = false;
					
					if(Global.file != null)
					Global.file.delete();
					Global.lastFile = null;
					Global.file = null;
					Global.fullFile = null;
					
					if(Global.fAct != null)Global.fAct.recycleImage();
				}else{
					return;
				}
			}
				
		}
		
		Intent filterIntent;
		
		switch (requestCode) {
		
	
		case FROM_CROP:
			// Skipped when the cancelled-crop branch above has already started a filter screen.
			// Global.a and Global.b hold the ratio that toCrop last stored.
			if(inR){
				
			if(Global.a == 0){
					
					filterIntent = new Intent(this, WideFilterActivity.class);
			}else{
					
				if(Global.a == Global.b){
					
					filterIntent = new Intent(this, FilterActivity.class);
				}else {
					
					filterIntent = new Intent(this, WideFilterActivity.class);	
				}
			}
			filterIntent.putExtra("data", 1);
			startActivityForResult(filterIntent, REFRESH_LIST);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
			break;
			
		case REFRESH_LIST:
			if(data != null){
			Bundle bund = data.getExtras();
			// d == 1 asks for a recrop of the original kept in Global.fullFile.
			int d = bund.getInt("data");
			if(d == 1){
				File fullSource = Global.fullFile;
				
				String croppedPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/cropped" + System.currentTimeMillis() + ".jpg";
				File croppedFile = new File(croppedPath);
				Global.file = croppedFile;
				
				// Passes Global.b as aspectX and Global.a as aspectY, and toCrop stores them back.
				// With a=3 and b=4, the new crop runs at 4:3 and Global.a becomes 4.
				toCrop(fullSource,croppedFile,Uri.fromFile(fullSource).getPath(),croppedPath, Global.b, Global.a);
				
				}
			}
			break;
			
		case RESULT_CAMERA_ACTIVITY: {
			// Uses whatever Global.file holds when the camera screen returns as the crop source,
			// keeping it in Global.fullFile.
			File source = Global.file;
			Global.fullFile = Global.file;
			
			String path = Environment.getExternalStorageDirectory().getPath() + "/Pictures/cropped" + System.currentTimeMillis() + ".jpg";
			File putToFile =new File(path);
			Global.file = putToFile;

			toCrop(source,putToFile,Uri.fromFile(source).getPath(),path, Global.b, Global.a);
			
			break;
		}
			
		
	
case STANDARD_CAMERA_ACTIVITY:
			
			// Global.file was set to the capture target in goToStandartCamera; this result is
			// cropped at 1:1.
			File sourceC = Global.file;
			Global.fullFile = Global.file;
			
			String pathC = Environment.getExternalStorageDirectory().getPath() + "/Pictures/cropped" + System.currentTimeMillis() + ".jpg";
			File putToFileC =new File(pathC);
			Global.file = putToFileC;
			
			Global.a=1;
			Global.b=1;

			toCrop(sourceC,putToFileC,Uri.fromFile(sourceC).getPath(),pathC, Global.b, Global.a);
			
			break;
			
			
		case FROM_PICK:
			if (data != null) { 
			    Uri selectedImage = data.getData();
			    String[] filePathColumn = { MediaStore.Images.Media.DATA};

			    // Only the first row is read. The DATA column supplies a file-system path that is
			    // passed on as the crop source; a missing row or path starts no crop.
			    Cursor cursor = getContentResolver().query(
			               selectedImage, filePathColumn, null, null, null);
			    String pictureToCropPath = null;
			    try {
			    	if (cursor.moveToFirst()) {
			    		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			    		pictureToCropPath = cursor.getString(columnIndex);
			    	}
			    } finally {
			    	cursor.close();
			    }
			    if (pictureToCropPath == null)
			    	break;
			    
			   	Uri picToCrop = Uri.parse(pictureToCropPath);
			    
				
			    Global.file = new File(picToCrop.toString());
				File selected = Global.file;
				Global.fullFile = Global.file;
				
				String putToPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/cropped" + System.currentTimeMillis() + ".jpg";
				File putToFile =new File(putToPath);
				Global.file = putToFile;
	
				TitleActivity.this.scaleSelect(selected, putToFile,pictureToCropPath,putToPath);
			    
			}
	 
			break;
		}


	}
	

	public void CameraRoll(View v){
		// Opens the system image picker; its result arrives under FROM_PICK with the chosen
		// image's content URI.
		Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);     
		startActivityForResult(i,FROM_PICK);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out); 
	}
	
	
	
	public  void Camera(View v){
		
		camera();
		
		}
		
		public  void camera(){
			// Hiding sets GONE only when the fade ends, so the panel stays drawn during the
			// animation; the flag flips immediately.
			if(camera_visible) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.hide_caption);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						cameraBG.setVisibility(View.GONE);
					}
				});
				cameraBG.startAnimation(animation);
				camera_visible = false;
				}
			else {
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.show_caption);
		cameraBG.setVisibility(View.VISIBLE);
		cameraBG.startAnimation(animation);
		camera_visible = true;
		}
		}
		
		
	
	public void goToCamera(View v){
		
		 Intent intent = new Intent(this, CameraActivity.class);
		 // The camera panel is closed before leaving, so it is not left open when the user
		 // returns.
		 cameraBG.setVisibility(View.GONE);
		 camera_visible = false;
		 startActivityForResult(intent,RESULT_CAMERA_ACTIVITY);
		 overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out); 
		 
	 }
	 
   public static String generateFilepath(String title) {
	        return DIRECTORY + '/' + title + ".jpg";
	    }
	    
   public void goToStandartCamera(View v){
	   
	   // The title gets DZGR.jpg and generateFilepath appends .jpg again, giving a DCIM/Camera
	   // file named <millis>DZGR.jpg.jpg.
	   File pictureFile = new File(generateFilepath(System.currentTimeMillis()+"DZGR" + ".jpg"));

			Intent mIntent;
			// Targets the named camera package when it is installed, otherwise any app handling
			// the capture action. Both are told to write to pictureFile.
			if(isPackageExists("com.google.android.camera")){
				mIntent = new Intent();
				mIntent.setPackage("com.google.android.camera");
				mIntent.setAction("android.media.action.IMAGE_CAPTURE");
				mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
			}else{
			//Default Camera Activity
	         mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile)); 
			}
			// Set before launch because the STANDARD_CAMERA_ACTIVITY result reads the capture path
			// from Global.file.
			Global.file = pictureFile;
			
			cameraBG.setVisibility(View.GONE);
			camera_visible = false;
	        startActivityForResult(mIntent,STANDARD_CAMERA_ACTIVITY);
   }
	
	
	
	/**
	 * Linear scan of installed applications by package name; returns false when none match.
	 */
	public boolean isPackageExists(String targetPackage){
	    List<ApplicationInfo> packages;
	    PackageManager pm;

	    pm = getPackageManager();
	    packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	        if(packageInfo.packageName.equals(targetPackage)) 
	        return true;
	    }
	    return false;
	}
	
	public static String getBucketId(String path) {
		 // Lowercases the full path and uses its String hashCode in decimal, so paths that differ
		 // only in case give the same id.
		 return String.valueOf(path.toLowerCase().hashCode());
		 }
		 
		 /**
		  * Reads every DATA path in the camera bucket in provider order; no matching rows give an
		  * empty list.
		  */
		 public static List<String> getCameraImages(Context context) {
		 final String[] projection = {MediaStore.Images.Media.DATA};
		 
		 final String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
		 final String[] selectionArgs = {CAMERA_IMAGE_BUCKET_ID};
		 final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		        projection, selection, selectionArgs, null);
		 
		 
		 ArrayList<String> result = new ArrayList<String>(cursor.getCount());
		 if (cursor.moveToFirst()) {
		    final int      dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    do {
		        final String data = cursor.getString(dataColumn);
		        result.add(data);
		        
		    } while (cursor.moveToNext());
		 }
		 
		 cursor.close();
		 return result;
		 }
		 
		 public void getCameraImagesIntoArray(Context context) {
		 final String[] projection = {MediaStore.Images.Media.DATA};
		 // Sorted ascending by DATE_TAKEN over all external images, with no bucket filter, so
		 // walking from the last row yields the newest first.
		 final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		        projection, null,null, MediaStore.Images.Media.DATE_TAKEN);
		
		 // Walk backwards so the newest photos come first
		 if (cursor.moveToLast()) {
		 
		    final int      dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    int len =  cursor.getCount();
		    // Caps the walk at col_of_pict. With 1500 rows only the 1000 newest are loaded; with 3
		    // rows, slots 3 to 999 stay null.
		    if (len > col_of_pict) {len = col_of_pict;}
		    for (int i = 0; i < len; i++) {
		        final String data = cursor.getString(dataColumn);
		        // Writes at index count, which is 0 from the field initializer on the first load
		        // and from refreshListView's reset afterwards.
		        allPhotos[count] = "file:///" + data;
		        allUris[count] = Uri.parse(data);
		                count++;
		    cursor.moveToPrevious();}
		 }
		 
		
		 
		 cursor.close();
		 }
	
	public void About(View v){
	about();	
	}
	
	private void about(){
		if(about_visible) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.hide_caption);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					aboutBG.setVisibility(View.GONE);
				}
			});
			aboutBG.startAnimation(animation);
			about_visible = false;
			}
		else {
	Animation animation = AnimationUtils.loadAnimation(this,R.anim.show_caption);
	aboutBG.setVisibility(View.VISIBLE);
	aboutBG.startAnimation(animation);
	about_visible = true;
	}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back closes the about panel first, then the camera panel, and leaves the activity only
	    // when neither is open. Menu toggles the about panel unless menu_scale_visible is set.
	    // Both keys report the event as handled.
	    boolean result = true;

	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	if(about_visible){
	    		about();
	    	}else if(camera_visible){
	    		camera();
	    	}else onBackPressed();
	        break;
	    case KeyEvent.KEYCODE_MENU:
	    	if(menu_scale_visible){
	    	}else about();
	        break;
	    default:
	        result = super.onKeyDown(keyCode, event);
	        break;
	    }

	    return result;
	}
	

	
    private void toCrop(File sourceFile, File outputFile, String sourcePath,String outputPath, int aspectX, int aspectY) {
    	
    		Intent cropIntent = new Intent(this, CropActivity.class);
    		cropIntent.putExtra("image-path",sourceFile.getPath());
    		cropIntent.putExtra("p1", sourcePath);
    		cropIntent.putExtra("p2", outputPath);
    		// Stored globally as well as in extras, because onActivityResult picks the filter
    		// screen from Global.a and Global.b.
    		Global.a = aspectX;
    		Global.b = aspectY;
    	    cropIntent.putExtra("aspectX",aspectX);
    	    cropIntent.putExtra("aspectY",aspectY);
    	    startActivityForResult(cropIntent, FROM_CROP);
    	    
    	    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out); 
    	
    	
    	 
  }
	
    /**
     * Binds each of the col_of_pict slots to a thumbnail. getItem and getItemId return only the
     * position, and the click handlers index allUris directly.
     */
    class ItemAdapter extends BaseAdapter {
	   	 
	    @Override
	    public int getCount() {
	        return allPhotos.length;
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return position;
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        ViewHolder holder;
	 
	        if (convertView == null) {
	            // Inflates only when no recycled view is offered; recycled rows reuse the
	            // ImageView cached in the tag.
	            view = getLayoutInflater().inflate(R.layout.list_item_horizontal_title, null);
	            holder = new ViewHolder();
	            holder.image = (ImageView) view.findViewById(R.id.imageHoriz);
	            view.setTag(holder);
	        } else {
	            holder = (ViewHolder) view.getTag();
	        }
	        
	        // Null entries show the placeholder configured in init.
	        imageLoader.displayImage(allPhotos[position], holder.image, options);
	        
	        return view;
	    }
	 
	    private class ViewHolder {
	        public ImageView image;
	    }
	 
	    
	    
	    
	}
	

	
}
