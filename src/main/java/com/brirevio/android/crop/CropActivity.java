/*
 * Shows a picture in a crop view, lets the user pick or move a crop frame with a fixed or free
 * aspect and turn the picture in quarter turns, then cuts the same area out of the full-resolution
 * file with OpenCV and writes it out. onCreate decodes a screen-sized preview, possibly through a
 * JPEG disk cache keyed by a CRC of the URI, and turns it upright from the media store or EXIF
 * orientation. startDefaultCrop and mRunDefaultCrop place a centred HighlightView, which sets
 * mCrop. The aspect buttons keep mAspectX/mAspectY and the shared Global.a/Global.b in step, and
 * onSaveClicked reads them through countScale. onSaveClicked then maps the preview box back to
 * full size with cScale, applies the combined rotation, resizes and returns the output path.
 */
package com.brirevio.android.crop;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brirevio.android.Global;
import com.brirevio.android.R;
import com.brirevio.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.concurrent.CountDownLatch;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class CropActivity extends MonitoredActivity {
    /**
     * Codes that showStorageToast checks; calculatePicturesRemaining returns CANNOT_STAT_ERROR
     * when StatFs throws.
     */
    public static final int NO_STORAGE_ERROR = -1;
    public static final int CANNOT_STAT_ERROR = -2;
    /**
     * Column positions in a cursor built from PROJECTION_IMAGES, so they must follow that array's
     * order.
     */
    public static final int MEDIA_ID_INDEX = 0;
    public static final int MEDIA_CAPTION_INDEX = 1;
    public static final int MEDIA_MIME_TYPE_INDEX = 2;
    public static final int MEDIA_LATITUDE_INDEX = 3;
    public static final int MEDIA_LONGITUDE_INDEX = 4;
    public static final int MEDIA_DATE_TAKEN_INDEX = 5;
    public static final int MEDIA_DATE_ADDED_INDEX = 6;
    public static final int MEDIA_DATE_MODIFIED_INDEX = 7;
    public static final int MEDIA_DATA_INDEX = 8;
    public static final int MEDIA_ORIENTATION_OR_DURATION_INDEX = 9;
    public static final int MEDIA_BUCKET_ID_INDEX = 10;

    // Sample size used when decoding the preview bitmap
    static int cScale = 1;

    /**
     * Column order here is what the MEDIA_*_INDEX constants point at; populateMediaItemFromCursor
     * reads by position, so reordering it shifts every field read.
     */
    public static final String[] PROJECTION_IMAGES = new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.LATITUDE,
            MediaStore.Images.ImageColumns.LONGITUDE, MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.BUCKET_ID};

    /**
     * Computed once when the class loads, from the external storage root at that moment.
     */
    public static final String URI_CACHE = CropActivity.getCachePath("hires-image-cache");

    CropImageView cropImgView;
    /**
     * The highlight that onSaveClicked reads; it stays null until mRunDefaultCrop's posted step
     * finds exactly one highlight, and saving is ignored until then.
     */
    HighlightView mCrop;

    private MediaItem mItem;

    private ContentResolver mContentResolver;

    /**
     * When non-null, startDefaultCrop asks it for a full-size bitmap in place of the preview.
     */
    private IImage mImage;

    File mLastFile;
    File mNewFile;

    private Bitmap mBitmap;
    private String mImagePath;

    /**
     * Built from the "image-path" extra in onCreate, so it points at a file.
     */
    private Uri mSaveUri = null;

    /**
     * Set at the start of onSaveClicked so that repeat taps return at once.
     */
    boolean mSaving;

    /**
     * Created with the activity, so its posts run on the thread that runs onCreate and the view
     * code.
     */
    private final Handler mHandler = new Handler();

    /**
     * Zero in either field means a free-form frame: makeDefault keeps it square and HighlightView
     * gets no fixed aspect.
     */
    private int mAspectX;
    private int mAspectY;
    /**
     * Target size of the saved image, filled in by countScale just before each save.
     */
    private int mOutputX;
    private int mOutputY;
    private boolean mScale;
    private boolean mScaleUp = true;

    /**
     * Flipped by rotateRect; the 6:5, 4:3 and 8:5 buttons use it to choose the wider form (true)
     * or the taller form (false).
     */
    boolean isRotate = false;

    boolean mWaitingToPick;

    private final BitmapManager.ThreadSet mDecodingThreads = new BitmapManager.ThreadSet();

    /**
     * Turn that makes the decoded picture upright, from the media store row or EXIF; onSaveClicked
     * adds the user's quarter turns to it.
     */
    int Orotation = 0;

    @Override
    public void onResume() {
        super.onResume();
        // Loads the OpenCV native code before onSaveClicked calls Highgui and Imgproc.
        OpenCVLoader.initDebug();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mContentResolver = getContentResolver();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop_activity);

        cropImgView = (CropImageView) findViewById(R.id.cimagev);

        showStorageToast(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();


        // Without extras nothing is decoded, mBitmap stays null and the activity finishes below.
        if (extras != null) {
            mImagePath = extras.getString("image-path");
            mLastFile = (File) extras.getParcelable("file-last");
            mNewFile = (File) extras.getParcelable("file-new");
            // Only the file path is used to locate the picture.
            mSaveUri = getImageUri(mImagePath);

            // p1 is the full-resolution file that onSaveClicked reads; p2 is where the cropped
            // result is written.
            mSourcePath = extras.getString("p1");
            mOutputPath = extras.getString("p2");

            Display display = getWindowManager().getDefaultDisplay();
            metricsB = new DisplayMetrics();
            display.getMetrics(metricsB);

            Uri target = mSaveUri;
            String targetScheme = target.getScheme();

            Orotation = 0;

            // Content URIs are first looked up in the media store, so the rotation comes from its
            // orientation column rather than EXIF.
            if (targetScheme.equals(ContentResolver.SCHEME_CONTENT)) {
                mItem = createMediaItemFromUri(mContentResolver, target, MediaItem.MEDIA_TYPE_IMAGE);
            }

            try {
                if (mItem != null) {
                    // Both limits are the shorter screen side, for example 1080 on a 1080 x 1920
                    // display, so the preview fits either way round.
                    mBitmap = CropActivity.createFromUri(this, mItem.mContentUri, Math.min(metricsB.widthPixels, metricsB.heightPixels), Math.min(metricsB.widthPixels, metricsB.heightPixels), 0);
                    Orotation = (int) mItem.mRotation;
                } else {
                    mBitmap = CropActivity.createFromUri(this, target.toString(), Math.min(metricsB.widthPixels, metricsB.heightPixels), Math.min(metricsB.widthPixels, metricsB.heightPixels), 0);
                    // For file URIs the EXIF orientation tag, passed through
                    // Shared.exifOrientationToDegrees, becomes Orotation.
                    if (targetScheme.equals(ContentResolver.SCHEME_FILE))
                        Orotation = Shared.exifOrientationToDegrees(new ExifInterface(target.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
                }
            } catch (IOException e) {

            } catch (URISyntaxException e) {

            }


            // Turning the preview here means crop coordinates are taken on the upright picture,
            // which onSaveClicked matches by rotating the full image.
            if (mBitmap != null) {
                if (Orotation != 0) mBitmap = Util.rotate(mBitmap, Orotation);
            }

            mAspectX = extras.getInt("aspectX");
            mAspectY = extras.getInt("aspectY");

            // Read into fields here; no other method in this class reads them.
            mScale = extras.getBoolean("scale", true);
            mScaleUp = extras.getBoolean("scaleUpIfNeeded", true);
        }

        // Any decode failure, including the IO and URI exceptions caught above, leaves mBitmap
        // null and closes the screen.
        if (mBitmap == null) {
            finish();
        } else {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            startDefaultCrop();
        }
    }

    private Uri getImageUri(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * Decodes a URI at most about maxResolutionX x maxResolutionY, first trying the disk cache. It
     * reads the stream twice: once for bounds, to set cScale as the sample size, and once to
     * decode. Only content: and file: URIs are opened; any other URI leaves the stream null and
     * returns null unless a cached copy is found. A content URI takes cacheId as its key, and a
     * key of 0 skips both cache read and write.
     */
    public static final Bitmap createFromUri(Context context, String uri, int maxResolutionX, int maxResolutionY, long cacheId) throws IOException,
            URISyntaxException, OutOfMemoryError {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        // Load the image from the cache if applicable.
        long crc64 = uri.startsWith(ContentResolver.SCHEME_CONTENT) ? cacheId : Utils.Crc64Long(uri);
        // createFromCache returns null on a miss or on any load error, which falls through to
        // decoding.
        Bitmap bitmap = createFromCache(crc64, maxResolutionX);
        if (bitmap == null) {
            // A local URI is written to the cache only when it was downsampled; anything else is
            // always cached.
            boolean isLocal = uri.startsWith(ContentResolver.SCHEME_CONTENT) || uri.startsWith("file://");

            InputStream inputStream = null;

            if (uri.startsWith(ContentResolver.SCHEME_CONTENT)) {
                inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(uri)), 16 * 1024);
            } else if (uri.startsWith(ContentResolver.SCHEME_FILE)) {
                inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(uri)), 16 * 1024);
            }

            if (inputStream != null) {
                // The bounds pass consumes the stream, so it is closed and a new one is opened for
                // the real decode.
                cScale = computeSampleSize(inputStream, maxResolutionX, maxResolutionY);
                options.inSampleSize = cScale;
                inputStream.close();
                inputStream = null;
                if (uri.startsWith(ContentResolver.SCHEME_CONTENT)) {
                    inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(uri)), 16 * 1024);
                } else if (uri.startsWith(ContentResolver.SCHEME_FILE)) {
                    inputStream = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(uri)), 16 * 1024);
                }

                if (inputStream != null) {
                    // Decode bitmap with inSampleSize set
                    options.inDither = false;
                    options.inJustDecodeBounds = false;
                    // If decoding runs past six seconds, requestCancelDecode makes decodeStream
                    // give up and return null.
                    Thread timeoutThread = new Thread("BitmapTimeoutThread") {
                        @Override
                        public void run() {
                            try {
                                // Only allow 6 seconds timeout loading an image.
                                Thread.sleep(6000);
                                options.requestCancelDecode();
                            } catch (InterruptedException e) {
                            }
                        }
                    };
                    timeoutThread.start();
                    // RGB_565 with inSampleSize set keeps the preview small; cScale keeps the same
                    // factor for mapping the crop box back to full size.
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                }
                // Write the bitmap to the cache.
                if ((options.inSampleSize > 1 || !isLocal) && bitmap != null) {
                    // Stored under the width actually decoded, for example 720 / 2 = 360 when the
                    // sample size is 2.
                    writeToCache(crc64, bitmap, maxResolutionX / options.inSampleSize);
                }
            }
        }
        return bitmap;
    }

    /**
     * Reads only the image bounds and lets Utils.computeSampleSize pick a factor. For 720 x 720
     * limits it passes a budget of 518400 pixels and a minimum side of 360.
     */
    private static int computeSampleSize(InputStream is, int maxResolutionX, int maxResolutionY) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        int maxNumOfPixels = maxResolutionX * maxResolutionY;
        int minSideLength = Math.min(maxResolutionX, maxResolutionY) / 2;
        return Utils.computeSampleSize(options, minSideLength, maxNumOfPixels);
    }

    /**
     * Decodes the cache file named by createFilePathFromCrc64 with the same RGB_565 options as
     * createFromUri; a missing file or any exception gives null.
     */
    public static Bitmap createFromCache(long crc64, int maxResolution) {
        // Load the bitmap from the disk cache, given its crc64.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            // A key of 0 means no cache entry, so no file is read.
            if (crc64 != 0) {
                bitmap = BitmapFactory.decodeFile(createFilePathFromCrc64(crc64, maxResolution), options);
            }
        } catch (Exception e) {
            // If the bitmap failed to load from the cache, return null.
            bitmap = null;
        }
        return bitmap;
    }

    // Return the file path for a given crc64 value.
    public static final String createFilePathFromCrc64(long crc64, int maxResolution) {
        // For key 12345 and resolution 720 this gives URI_CACHE followed by "12345_720.cache".
        return URI_CACHE + crc64 + "_" + maxResolution + ".cache";
    }

    /**
     * nRotate counts the user's quarter turns from 0 to 3; newRotate is the total turn in degrees,
     * worked out in onSaveClicked.
     */
    int nRotate = 0;
    int newRotate = 0;

    /**
     * Turns the preview by 90 degrees through Util.rotateImage, shows it again and rebuilds the
     * default crop box, because the old box no longer matches the turned image.
     */
    public void Rotate(View view) {
        mBitmap = Util.rotateImage(mBitmap, 90);
        RotateBitmap rb = new RotateBitmap(mBitmap);
        cropImgView.setImageRotateBitmapResetBase(rb, true);
        mRunDefaultCrop.run();
        nRotate++;
        // Keeps the count in 0 to 3, so four taps bring it back to 0.
        while (nRotate > 3) {
            nRotate = nRotate - 4;
        }
    }

    /**
     * Lower-casing first makes paths that differ only in letter case give the same id.
     */
    public static int getBucketId(String albumPath) {
        return albumPath.toLowerCase().hashCode();
    }

    /**
     * Builds a path under the external storage root; nothing here creates the folder.
     */
    public static final String getCachePath(String subFolderName) {
        File sd = android.os.Environment.getExternalStorageDirectory();
        String cacheFolder = sd + "/Android/data/com.cooliris.media/cache/";
        return cacheFolder + subFolderName;
    }

    /**
     * Reports whether the cache file for this key and resolution can be opened. A key of 0 is
     * never cached.
     */
    public static boolean isCached(long crc64, int maxResolution) {
        if (crc64 != 0) {
            String file = createFilePathFromCrc64(crc64, maxResolution);
            try {
                FileInputStream f = new FileInputStream(file);
                f.close();
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 through a 16 KB buffer. It does nothing for a null
     * bitmap or a zero key, and any exception is swallowed, so a failed write only means a later
     * cache miss.
     */
    public static void writeToCache(long crc64, Bitmap bitmap, int maxResolution) {
        String file = createFilePathFromCrc64(crc64, maxResolution);
        if (bitmap != null && file != null && crc64 != 0) {
            try {
                File fileC = new File(file);
                fileC.createNewFile();
                FileOutputStream f = new FileOutputStream(fileC);
                BufferedOutputStream os = new BufferedOutputStream(f, 16 * 1024);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    os.flush();
                } finally {
                    os.close();
                }
                f.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the preview at once, then on a background job picks the bitmap to crop and hands the
     * swap to the UI thread before the default crop box is built.
     */
    private void startDefaultCrop() {
        if (isFinishing()) {
            return;
        }

        cropImgView.setImageBitmapResetBase(mBitmap, true);

        Util.startBackgroundJob(this, null, "Please wait\u2026", new Runnable() {
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                final Bitmap b = (mImage != null)
                        ? mImage.fullSizeBitmap(-1,
                        1024 * 1024)
                        : mBitmap;
                // View changes and recycling must run on the UI thread, so the swap is posted and
                // the old preview is recycled only after the view holds the new bitmap.
                mHandler.post(new Runnable() {
                    public void run() {
                        if (b != mBitmap && b != null) {
                            cropImgView.setImageBitmapResetBase(b, true);
                            mBitmap.recycle();
                            mBitmap = b;
                        }
                        // A scale of 1 means the view did not fit the image, so it is centred on
                        // both axes.
                        if (cropImgView.getScale() == 1F) {
                            cropImgView.center(true, true);
                        }
                        latch.countDown();
                    }
                });
                // Waits until the posted swap has run, so mRunDefaultCrop sizes its box from the
                // bitmap that is actually shown.
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                mRunDefaultCrop.run();
            }
        }, mHandler);
    }

    /**
     * Rebuilds the single crop highlight from the current aspect fields; the aspect buttons,
     * Rotate and startDefaultCrop all call it after changing state.
     */
    Runnable mRunDefaultCrop = new Runnable() {
        float mScale = 1F;
        Matrix mImageMatrix;

        // Builds a centred box about four fifths of the shorter side, cut to the aspect when one
        // is set. For a 1000 x 600 bitmap at 4:3, cropWidth is 480 and cropHeight is 480 * 3 / 4 =
        // 360.
        private void makeDefault() {
            HighlightView hv = new HighlightView(cropImgView);
            final int width = mBitmap.getWidth();
            final int height = mBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // make the default size about 4/5 of the width or height
            int cropWidth = Math.min(width, height) * 4 / 5;
            @SuppressWarnings("SuspiciousNameCombination")
            int cropHeight = cropWidth;

            // The longer side keeps the 4/5 length and the other shrinks; at 3:4 the same bitmap
            // gives 360 wide by 480 high.
            if (mAspectX != 0 && mAspectY != 0) {
                if (mAspectX > mAspectY) {
                    cropHeight = cropWidth * mAspectY / mAspectX;
                } else {
                    cropWidth = cropHeight * mAspectX / mAspectY;
                }
            }

            // Centres the box; in the 4:3 example x = (1000 - 480) / 2 = 260 and y = (600 - 360) /
            // 2 = 120.
            int x = (width - cropWidth) / 2;
            int y = (height - cropHeight) / 2;

            RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
            // The last argument fixes the aspect only when both parts are non-zero.
            hv.setup(mImageMatrix, imageRect, cropRect, false, mAspectX != 0 && mAspectY != 0);
            // Clearing first keeps exactly one highlight, which run's posted step needs before it
            // sets mCrop.
            cropImgView.mHighlightViews.clear();
            cropImgView.add(hv);
        }

        // Reads the image matrix now, then posts the box build so it runs on the UI thread after
        // any pending view updates.
        public void run() {
            mImageMatrix = cropImgView.getImageMatrix();
            mScale = 1F / mScale;
            mHandler.post(new Runnable() {
                public void run() {
                    makeDefault();
                    cropImgView.invalidate();
                    // Only when exactly one highlight exists does it become mCrop and take focus,
                    // ready for onSaveClicked.
                    if (cropImgView.mHighlightViews.size() == 1) {
                        mCrop = cropImgView.mHighlightViews.get(0);
                        mCrop.setFocus(true);
                    }
                }
            });
        }
    };

    /**
     * Set from the "p1" and "p2" extras in onCreate.
     */
    String mSourcePath;
    String mOutputPath;

    /**
     * Display size, read again by countScale before each save.
     */
    DisplayMetrics metricsB;

    /**
     * Sets mOutputX/mOutputY, and in the square case Global.optimalWidthAndHeight, from the
     * display width and Global.a/Global.b. Equal parts give a square sized by memory; other ratios
     * keep the screen width and stretch the other side. For 3:4 or 4:3 on a 1080-wide screen the
     * result is 1080 x 1440, since the larger part goes over the smaller.
     */
    public void countScale() {
        Display display = getWindowManager().getDefaultDisplay();
        metricsB = new DisplayMetrics();
        display.getMetrics(metricsB);

        int na = Global.a;
        int nb = Global.b;

        if (na == 0) {
            // Global.customScale is the free frame's height / width, set in onSaveClicked, taken
            // here in ten-thousandths: a square frame still gives equal sides.
            na = 10000;
            nb = Math.round(10000 * Global.customScale);
        }

        // Free frames reach here when the ratio is square, as customScale 1.0 gives 10000 and
        // 10000.
        if (na == nb) { //No exact sizes
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            // With a large memory class above the normal one, the side is the screen width plus
            // 150, capped at 1200: a 720 screen gives 870 and a 1080 screen gives 1200.
            if (Global.useBitmapHack == false) {
                int memory = am.getMemoryClass();
                int largeMemory = am.getLargeMemoryClass();

                if (memory < largeMemory) {
                    int squareSide = metricsB.widthPixels + 150;
                    if (squareSide > 1200)
                        squareSide = 1200;
                    mOutputX = squareSide;
                    mOutputY = squareSide;
                    Global.optimalWidthAndHeight = squareSide;
                } else {

                    // Otherwise the side shrinks in steps of 25 until the integer test drops below
                    // the memory class. A 1080 screen gives 3 * 1166400 / 3145728 = 1, which is
                    // under a class of 64, so 1080 is kept.
                    if (((3 * (metricsB.widthPixels * metricsB.widthPixels)) / 3145728) >= memory) {
                        int squareSide = metricsB.widthPixels;
                        while (((3 * (squareSide * squareSide)) / 3145728) >= memory)
                            squareSide -= 25;
                        mOutputX = squareSide;
                        mOutputY = squareSide;
                        Global.optimalWidthAndHeight = squareSide;
                    } else {
                        mOutputX = metricsB.widthPixels;
                        mOutputY = metricsB.widthPixels;
                        Global.optimalWidthAndHeight = metricsB.widthPixels;
                    }
                }

            } else {
                int memory = am.getMemoryClass();

                // Same shrinking test as the branch above, used whenever Global.useBitmapHack is
                // set.
                if (((3 * (metricsB.widthPixels * metricsB.widthPixels)) / 3145728) >= memory) {
                    int squareSide = metricsB.widthPixels;
                    while (((3 * (squareSide * squareSide)) / 3145728) >= memory)
                        squareSide -= 25;
                    mOutputX = squareSide;
                    mOutputY = squareSide;
                    Global.optimalWidthAndHeight = squareSide;

                } else {
                    mOutputX = metricsB.widthPixels;
                    mOutputY = metricsB.widthPixels;
                    Global.optimalWidthAndHeight = metricsB.widthPixels;
                }
            }


        } else { //Exact size

            // Width stays the screen width; the height is scaled by larger part over smaller, so
            // mOutputY is never smaller than mOutputX here. A free 400 x 800 frame gives 10000 and
            // 20000, so 1080 becomes 1080 x 2160.
            if (na < nb) {
                mOutputX = metricsB.widthPixels;
                mOutputY = (mOutputX * nb) / na;
            } else {
                mOutputX = metricsB.widthPixels;
                mOutputY = (mOutputX * na) / nb;
            }

        }
    }

    /**
     * Takes 3 from an odd value and 2 from an even one, so non-negative input always gives an even
     * result: 201 and 200 both become 198.
     */
    public int countSC(int s1) {
        double b = (s1 % 2.0);

        if (b > 0) {
            return s1 - 3;
        } else {
            return s1 - 2;
        }
    }

    /**
     * Crops the full-resolution image at mSourcePath to the selected box, undoing the preview
     * scaling and turning the image to match, resizes the result to the output size, and writes it
     * to mOutputPath. mSaving blocks repeat taps while the save is running.
     */
    public void onSaveClicked(View v) {
        // Both guards make a tap do nothing, either while a save runs or before the crop box has
        // been set up.
        if (mSaving) return;
        if (mCrop == null) return;

        mSaving = true;

        // This box is in preview pixels, after the preview's upright turn and the user's quarter
        // turns.
        Rect r = mCrop.getCropRect();


        int width = r.width();
        int height = r.height();


        // The full file is decoded again here, at a size cScale times the preview.
        Mat uncropped = Highgui.imread(mSourcePath);

        // The frame's height / width, for example 2.0 for a 400 x 800 box. This feeds
        // countScale's free-form branch.
        Global.customScale = ((float) height / width);

        // countScale reads the customScale just set, so it must run after that line.
        countScale();


        // Brings both turns into 0 to 359 before adding them; for example -90 becomes 270.
        while (nRotate > 3) {
            nRotate = nRotate - 4;
        }

        while (Orotation > 360) {
            Orotation = Orotation - 360;
        }

        while (Orotation < 0) {
            Orotation = Orotation + 360;
        }

        if (Orotation == 360) {
            Orotation = 0;
        }

        // Adding and wrapping gives 0, 90, 180 or 270 when Orotation is a multiple of 90: three
        // quarter turns plus 90 gives 360, which becomes 0.
        newRotate = nRotate * 90 + Orotation;

        while (newRotate > 360) {
            newRotate = newRotate - 360;
        }

        while (newRotate < 0) {
            newRotate = newRotate + 360;
        }

        if (newRotate == 360) {
            newRotate = 0;
        }

        // With no turn the box maps straight onto the full image.
        if (newRotate == 0) {
            // Preview coordinates times cScale give full-size ones; with cScale 2, left 50 becomes
            // 100 and a width of 301 becomes 602, trimmed by countSC to 600.
            org.opencv.core.Rect roi = new org.opencv.core.Rect(r.left * cScale, r.top * cScale, countSC(cScale * width), countSC(cScale * height));

            Mat newImage = new Mat();
            Mat cropped = new Mat(uncropped, roi);

            // The output keeps the crop's orientation: with a 1080 x 1440 target, a tall crop
            // becomes 1080 x 1440 and a wide one 1440 x 1080.
            Size newSize;
            //resize cropped matrix to final size mOutputX x mOutputY
            if (mOutputX > mOutputY) {
                if (cropped.width() > cropped.height())
                    newSize = new Size(mOutputX, mOutputY);
                else
                    newSize = new Size(mOutputY, mOutputX);
            } else {
                if (cropped.width() < cropped.height())
                    newSize = new Size(mOutputX, mOutputY);
                else
                    newSize = new Size(mOutputY, mOutputX);
            }


            // Scales to newSize whatever the crop's own ratio, so a free frame is stretched to the
            // computed size.
            Imgproc.resize(cropped, newImage, newSize);

            // For a free frame the stored ratio is taken again from the written image.
            if (Global.a == 0) {
                int wd = newImage.width();
                int ht = newImage.height();
                Global.customScale = ((float) ht / wd);
            }
            // The file format follows the extension of mOutputPath.
            Highgui.imwrite(mOutputPath, newImage);

        } else {
            Mat resultMat = new Mat();
            Mat newImage = new Mat();
            Mat sresultMat = new Mat();
            Point crop90;
            Size newSize90;

            // A positive angle in getRotationMatrix2D turns counter-clockwise, so 270 here is a
            // quarter turn clockwise, matching one tap of Rotate.
            if (newRotate == 90) {
                int cx90 = (uncropped.height() / 2 + uncropped.width() / 2) / 2;
                int cy90 = (uncropped.height() / 2 + uncropped.width() / 2) / 2;

                org.opencv.core.Rect roi = new org.opencv.core.Rect(r.left * cScale, r.top * cScale, countSC(cScale * width), countSC(cScale * height));

                crop90 = new Point(cx90, cy90);
                newSize90 = new Size(Math.max(uncropped.height(), uncropped.width()), Math.max(uncropped.height(), uncropped.width()));
                org.opencv.core.Rect roz;

                // For a 4000 x 3000 image the centre is (1500 + 2000) / 2 = 1750, the canvas is
                // 4000 x 4000, and roz starts at x = 500 with width 3000 and height 4000.
                if (uncropped.height() < uncropped.width()) {
                    roz = new org.opencv.core.Rect((uncropped.width() - uncropped.height()) / 2, 0, uncropped.height(), uncropped.width());
                } else {
                    crop90 = new Point(uncropped.height() / 2, uncropped.height() / 2);
                    roz = new org.opencv.core.Rect(0, 0, uncropped.height(), uncropped.width());
                }

                // Warps into the square canvas, filling uncovered areas with black.
                Mat rotImage = Imgproc.getRotationMatrix2D(crop90, 270.0, 1.0);
                Imgproc.warpAffine(uncropped, resultMat, rotImage, newSize90, Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, Scalar.all(0));
                // roz is a view into resultMat, not a copy, so the crop below reads the turned
                // pixels directly.
                Mat preresult = new Mat(resultMat, roz);

                // The scaled preview box is applied to the turned picture, which has the preview's
                // orientation.
                Mat cropped = new Mat(preresult, roi);
                Size newSize;
                //resize cropped matrix to final size mOutputX x mOutputY
                if (mOutputX > mOutputY) {
                    if (cropped.width() > cropped.height())
                        newSize = new Size(mOutputX, mOutputY);
                    else
                        newSize = new Size(mOutputY, mOutputX);
                } else {
                    if (cropped.width() < cropped.height())
                        newSize = new Size(mOutputX, mOutputY);
                    else
                        newSize = new Size(mOutputY, mOutputX);
                }


                Imgproc.resize(cropped, newImage, newSize);

            } else if (newRotate == 180) {
                // A half turn about the image centre keeps the original width and height.
                int cx180 = uncropped.height() / 2;
                int cy180 = uncropped.width() / 2;
                org.opencv.core.Rect roi = new org.opencv.core.Rect(r.left * cScale, r.top * cScale, countSC(cScale * width), countSC(cScale * height));

                crop90 = new Point(cy180, cx180);
                newSize90 = new Size(uncropped.width(), uncropped.height());

                Mat rotImage = Imgproc.getRotationMatrix2D(crop90, 180.0, 1.0);
                Imgproc.warpAffine(uncropped, resultMat, rotImage, newSize90, Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, Scalar.all(0));
                Mat cropped = new Mat(resultMat, roi);
                Size newSize;
                //resize cropped matrix to final size mOutputX x mOutputY
                if (mOutputX > mOutputY) {
                    if (cropped.width() > cropped.height())
                        newSize = new Size(mOutputX, mOutputY);
                    else
                        newSize = new Size(mOutputY, mOutputX);
                } else {
                    if (cropped.width() < cropped.height())
                        newSize = new Size(mOutputX, mOutputY);
                    else
                        newSize = new Size(mOutputY, mOutputX);
                }


                Imgproc.resize(cropped, newImage, newSize);
            } else if (newRotate == 270) {
                // Same quarter turn and region as the 90 branch, followed by a half turn of that
                // region, so the total is a quarter turn counter-clockwise.
                int cx270 = (uncropped.height() / 2 + uncropped.width() / 2) / 2;
                int cy270 = (uncropped.height() / 2 + uncropped.width() / 2) / 2;
                org.opencv.core.Rect roi = new org.opencv.core.Rect(r.left * cScale, r.top * cScale, countSC(cScale * width), countSC(cScale * height));

                crop90 = new Point(cx270, cy270);
                newSize90 = new Size(Math.max(uncropped.height(), uncropped.width()), Math.max(uncropped.height(), uncropped.width()));

                org.opencv.core.Rect roz;
                if (uncropped.height() < uncropped.width()) {
                    roz = new org.opencv.core.Rect((uncropped.width() - uncropped.height()) / 2, 0, uncropped.height(), uncropped.width());
                } else {
                    crop90 = new Point(uncropped.height() / 2, uncropped.height() / 2);
                    roz = new org.opencv.core.Rect(0, 0, uncropped.height(), uncropped.width());
                }

                Mat rotImage = Imgproc.getRotationMatrix2D(crop90, 270.0, 1.0);
                Imgproc.warpAffine(uncropped, resultMat, rotImage, newSize90, Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, Scalar.all(0));
                Mat preresult = new Mat(resultMat, roz);

                // The second turn uses the centre of the cut region, so it stays inside
                // preresult's own size.
                int cx270b = preresult.height() / 2;
                int cy270b = preresult.width() / 2;

                Point crop90b = new Point(cy270b, cx270b);
                Size newSize90b = new Size(preresult.width(), preresult.height());

                Mat rotImageb = Imgproc.getRotationMatrix2D(crop90b, 180.0, 1.0);
                Imgproc.warpAffine(preresult, sresultMat, rotImageb, newSize90b, Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, Scalar.all(0));
                Mat cropped = new Mat(sresultMat, roi);
                Size newSize;
                //resize cropped matrix to final size mOutputX x mOutputY
                if (mOutputX > mOutputY) {
                    if (cropped.width() > cropped.height())
                        newSize = new Size(mOutputX, mOutputY);
                    else
                        newSize = new Size(mOutputY, mOutputX);
                } else {
                    if (cropped.width() < cropped.height())
                        newSize = new Size(mOutputX, mOutputY);
                    else
                        newSize = new Size(mOutputY, mOutputX);
                }


                Imgproc.resize(cropped, newImage, newSize);

            } else {
                // Any other newRotate value, outside 0, 90, 180 and 270, gets the same half turn
                // as the 180 branch.
                int cxOther = uncropped.height() / 2;
                int cyOther = uncropped.width() / 2;
                org.opencv.core.Rect roi = new org.opencv.core.Rect(r.left * cScale, r.top * cScale, countSC(cScale * width), countSC(cScale * height));

                crop90 = new Point(cyOther, cxOther);
                newSize90 = new Size(uncropped.width(), uncropped.height());

                Mat rotImage = Imgproc.getRotationMatrix2D(crop90, 180.0, 1.0);
                Imgproc.warpAffine(uncropped, resultMat, rotImage, newSize90, Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, Scalar.all(0));
                Mat cropped = new Mat(resultMat, roi);
                Size newSize;
                //resize cropped matrix to final size mOutputX x mOutputY
                if (mOutputX > mOutputY) {
                    if (cropped.width() > cropped.height())
                        newSize = new Size(mOutputX, mOutputY);
                    else
                        newSize = new Size(mOutputY, mOutputX);
                } else {
                    if (cropped.width() < cropped.height())
                        newSize = new Size(mOutputX, mOutputY);
                    else
                        newSize = new Size(mOutputY, mOutputX);
                }


                Imgproc.resize(cropped, newImage, newSize);
            }


            if (Global.a == 0) {
                int wd = newImage.width();
                int ht = newImage.height();
                Global.customScale = ((float) ht / wd);
            }
            Highgui.imwrite(mOutputPath, newImage);

        }


        // The caller gets the output path under "data" with RESULT_OK; without extras it gets
        // RESULT_CANCELED.
        final Bundle myExtras = getIntent().getExtras();
        if (myExtras != null) {
            Bundle extras = new Bundle();
            extras.putString("data", mOutputPath);
            setResult(RESULT_OK, (new Intent()).setAction("inline-data").putExtras(extras));
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any decodes registered in mDecodingThreads when the screen is left.
        BitmapManager.instance().cancelThreadDecoding(mDecodingThreads);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the preview pixels; mBitmap holds the last bitmap swapped in by startDefaultCrop
        // or Rotate.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    /**
     * Uses the current free-space estimate.
     */
    public static void showStorageToast(Activity activity) {
        showStorageToast(activity, calculatePicturesRemaining());
    }

    /**
     * NO_STORAGE_ERROR picks a message from the storage state, while CANNOT_STAT_ERROR (-2) and 0
     * both fall under the "Not enough space" case.
     */
    public static void showStorageToast(Activity activity, int remaining) {
        String noStorageText = null;
        if (remaining == NO_STORAGE_ERROR) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_CHECKING.equals(state)) {
                noStorageText = "Preparing card";
            } else {
                noStorageText = "No storage card";
            }
        } else if (remaining < 1) {
            noStorageText = "Not enough space";
        }

        if (noStorageText != null) {
            Toast.makeText(activity, noStorageText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Divides the available bytes by a fixed amount and truncates, so any free space smaller than
     * that amount gives 0.
     */
    public static int calculatePicturesRemaining() {
        try {
            String storageDirectory = Environment.getExternalStorageDirectory().toString();
            StatFs stat = new StatFs(storageDirectory);
            float remaining = ((float) stat.getAvailableBlocks() * stat.getBlockSize()) / 400000F;
            return (int) remaining;
        } catch (Exception ex) {
            return CANNOT_STAT_ERROR;
        }
    }

    /**
     * Looks up the image whose id is the URI's last segment in the external images table. It
     * returns null when no row matches or when the query throws.
     */
    public static MediaItem createMediaItemFromUri(ContentResolver cr, Uri target, int mediaType) {
        MediaItem mediaItem = null;
        // The id comes from parseId, so it is a number and the clause holds only digits.
        long id = ContentUris.parseId(target);
        String whereClause = "_id=" + Long.toString(id);
        //Check Image
        try {
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = cr.query(contentUri,
                    PROJECTION_IMAGES, whereClause, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mediaItem = new MediaItem();
                    populateMediaItemFromCursor(mediaItem, cr, cursor, contentUri.toString() + "/");
                }
                cursor.close();
            }

        } catch (Exception e) {
        }
        // Sets the id from the URI again, matching what the cursor row gave.
        if (mediaItem != null) {
            mediaItem.mId = id;
        }
        return mediaItem;
    }


    /**
     * Copies one projection row into the item by column position, so the cursor must be built from
     * PROJECTION_IMAGES.
     */
    public static final void populateMediaItemFromCursor(MediaItem mediaItem, ContentResolver cr, Cursor cursor, String baseUri) {
        mediaItem.mId = cursor.getLong(MEDIA_ID_INDEX);
        mediaItem.mCaption = cursor.getString(MEDIA_CAPTION_INDEX);
        mediaItem.mMimeType = cursor.getString(MEDIA_MIME_TYPE_INDEX);
        mediaItem.mLatitude = cursor.getDouble(MEDIA_LATITUDE_INDEX);
        mediaItem.mLongitude = cursor.getDouble(MEDIA_LONGITUDE_INDEX);
        mediaItem.mDateTakenInMs = cursor.getLong(MEDIA_DATE_TAKEN_INDEX);
        mediaItem.mDateAddedInSec = cursor.getLong(MEDIA_DATE_ADDED_INDEX);
        mediaItem.mDateModifiedInSec = cursor.getLong(MEDIA_DATE_MODIFIED_INDEX);
        // If date taken equals the modified time in seconds, it is treated as seconds and turned
        // into milliseconds.
        if (mediaItem.mDateTakenInMs == mediaItem.mDateModifiedInSec) {
            mediaItem.mDateTakenInMs = mediaItem.mDateModifiedInSec * 1000;
        }
        mediaItem.mFilePath = cursor.getString(MEDIA_DATA_INDEX);
        if (baseUri != null) {
            mediaItem.mContentUri = baseUri + mediaItem.mId;
        }

        // The shared column is read as rotation for images and as duration for anything else.
        int mediaType = mediaItem.getMediaType();
        int orientationOrDuration = cursor.getInt(MEDIA_ORIENTATION_OR_DURATION_INDEX);
        if (mediaType == MediaItem.MEDIA_TYPE_IMAGE) {
            mediaItem.mRotation = orientationOrDuration;
        } else {
            mediaItem.mDurationInSec = orientationOrDuration;
        }
    }

    /**
     * Each aspect button sets the crop view's aspect and Global.a/Global.b, which countScale reads
     * at save time, then rebuilds the box.
     */
    public void scale11(View v) {
        mAspectX = 1;
        mAspectY = 1;

        Global.a = 1;
        Global.b = 1;

        mRunDefaultCrop.run();
    }

    /**
     * isRotate picks the wide 6:5 or the tall 5:6 form; the 4:3 and 8:5 buttons below follow the
     * same rule.
     */
    public void scale65(View v) {

        if (isRotate) {
            mAspectX = 6;
            mAspectY = 5;

            Global.a = 6;
            Global.b = 5;
        } else {
            mAspectX = 5;
            mAspectY = 6;

            Global.a = 5;
            Global.b = 6;
        }
        mRunDefaultCrop.run();
    }

    public void scale43(View v) {

        if (isRotate) {
            mAspectX = 4;
            mAspectY = 3;

            Global.a = 4;
            Global.b = 3;
        } else {
            mAspectX = 3;
            mAspectY = 4;

            Global.a = 3;
            Global.b = 4;
        }
        mRunDefaultCrop.run();
    }

    public void scale85(View v) {

        if (isRotate) {
            mAspectX = 8;
            mAspectY = 5;

            Global.a = 8;
            Global.b = 5;
        } else {
            mAspectX = 5;
            mAspectY = 8;

            Global.a = 5;
            Global.b = 8;
        }

        mRunDefaultCrop.run();
    }


    /**
     * Zero parts select a free frame: makeDefault draws a square without a fixed aspect, and
     * countScale then uses customScale.
     */
    public void scaleCustom(View v) {
        mAspectX = 0;
        mAspectY = 0;

        Global.a = 0;
        Global.b = 0;

        mRunDefaultCrop.run();
    }


    /**
     * Toggles between the wide and tall forms and swaps the two aspect parts, then rebuilds the
     * box.
     */
    public void rotateRect(View v) {
        if (isRotate) {
            isRotate = false;
        } else {
            isRotate = true;
        }

        int oldAspectX = mAspectX;
        mAspectX = mAspectY;
        mAspectY = oldAspectX;

        // Global.b takes the old mAspectX value, not the old Global.a value.
        Global.a = Global.b;
        Global.b = oldAspectX;
        mRunDefaultCrop.run();
    }

    /**
     * Leaves without saving and slides back the other way from a save.
     */
    public void Back(View v) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Ends with the same cancelled result and slide as Back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
}
