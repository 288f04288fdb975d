package com.brirevio.android.crop;

/**
 * One MediaStore entry, as read by CropActivity.populateMediaItemFromCursor.
 */
public class MediaItem {
    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;

    public long mId;
    public String mCaption;
    public String mMimeType;
    public double mLatitude;
    public double mLongitude;
    /**
     * Mind the units: milliseconds here, but seconds for the added and modified times.
     */
    public long mDateTakenInMs;
    public long mDateAddedInSec;
    public long mDateModifiedInSec;
    public String mFilePath;
    public String mContentUri;
    public float mRotation;
    public int mDurationInSec;

    /**
     * MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO from the mime type, or -1 when it is neither.
     */
    public int getMediaType() {
        if (mMimeType != null) {
            // The prefix match is case sensitive, so "Image/jpeg" gives -1, as does a null mime
            // type.
            if (mMimeType.startsWith("image/")) {
                return MEDIA_TYPE_IMAGE;
            }
            if (mMimeType.startsWith("video/")) {
                return MEDIA_TYPE_VIDEO;
            }
        }
        return -1;
    }
}
