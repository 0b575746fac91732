/*
 * Represents one stored photo or video in the media library folder, plus static helpers for that
 * library. newInstance requires the file's base name to split on '-' into exactly two parts. It
 * then has setFileName pick the type from the extension and load its metadata. If no JPEG
 * thumbnail sits beside the file it generates one, then decodes it into memory. Thumbnail
 * generation scales the shorter side to THUMBNAIL_SIZE. Most getters forward to the MetaData that
 * setFileName loads, so setFileName must run before them.
 */
package com.lanlara.b2c.Capture.MediaLibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaItem {

    private String mFileName;
    private MetaData mMetaData;
    private Bitmap mThumbnail;
    /**
     * Stays null when setFileName sees neither the photo nor the video extension; getThumbnailPath
     * then falls back to the video thumbnail extension.
     */
    private MediaItemType mType;
    private Context mContext;

    public enum MediaItemType {
        Photo,
        Video
    }

    /**
     * Result codes returned by verifyMediaLibraryFolder.
     */
    public static final int MEDIA_LIBRARY_OK = 0;
    public static final int MEDIA_LIBRARY_NO_STORAGE = 1;
    public static final int MEDIA_LIBRARY_NOT_WRITABLE = 2;
    public static final int MEDIA_LIBRARY_NOT_READABLE = 3;

    public static final String FILE_EXTENSION_PHOTO = "yrfcip";
    public static final String FILE_EXTENSION_VIDEO = "yrfdiv";
    private static final String TAG = "MediaItem";
    public static final String FILE_EXTENSION_PHOTO_THUMBNAIL = "yrfcip_th";
    public static final String FILE_EXTENSION_VIDEO_THUMBNAIL = "yrfdiv_th";
    public static final String FILE_EXTENSION_METADATA = "yrfxtt";
    /**
     * Indexes into the array returned by getMediaLibraryPaths.
     */
    public static final int MEDIA_LIBRARY_DEFAULT_PATH = 0;
    public static final int MEDIA_LIBRARY_LEGACY_PATH = 1;

    /**
     * Target length in pixels of a thumbnail's shorter side, and the divisor used to pick the
     * photo sample size.
     */
    public static final int THUMBNAIL_SIZE = 200;

    /**
     * Builds the timestamp part of names from getFilename: day, month, four-digit year, an
     * underscore, then hours, minutes and seconds, with no separators.
     */
    private static SimpleDateFormat FilenameDateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");

    public static MediaItem newInstance(Context context, String filename) {

        MediaItem item = new MediaItem(context);
        // Example: "dir/P-STAMP.ext" gives shortFile "P-STAMP.ext", filePart "P-STAMP" and two
        // parts. A name with no '.' makes lastIndexOf return -1, so substring throws
        // StringIndexOutOfBoundsException.
        String shortFile = filename.substring(filename.lastIndexOf('/') + 1);
        String filePart = shortFile.substring(0, shortFile.lastIndexOf('.'));
        String[] parts = filePart.split("-");
        // A base with no '-' or with several of them, such as "A-B-C" (three parts), yields null
        // rather than an item.
        if (parts.length != 2) {
            return null;
        }

        // Must come before getThumbnailPath, which depends on the mType and mFileName set here.
        item.setFileName(filename);

        String thumbFilename = item.getThumbnailPath();
        // The generators' results are ignored; if one fails no file is written, decodeFile returns
        // null and the thumbnail stays unset.
        if (!new File(thumbFilename).exists()) {
            // Generate the thumbnail
            if (item.getType() == MediaItem.MediaItemType.Photo) {
                MediaItem.generatePhotoThumbnail(filename);
            } else if (item.getType() == MediaItem.MediaItemType.Video) {
                MediaItem.generateVideoThumbnail(filename);
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap thumbnail = BitmapFactory.decodeFile(thumbFilename, options);

        if (thumbnail != null) {
            item.setThumbnail(thumbnail);
        }

        return item;
    }

    public MediaItem(Context context) {
        mContext = context;
    }


    /**
     * A null type matches neither branch and gives an empty extension.
     */
    public static String getExtension(MediaItemType mediaType) {
        if (mediaType == MediaItemType.Photo) {
            return FILE_EXTENSION_PHOTO;
        } else if (mediaType == MediaItemType.Video) {
            return FILE_EXTENSION_VIDEO;
        } else {
            return "";
        }
    }

    /**
     * Only the last '.' counts, so "a.b.c" gives "c"; index > 0 also makes a name whose only dot
     * is its first character, like ".x", give "".
     */
    public static String getExtension(String filename) {
        int index = filename.lastIndexOf(".");
        if (index > 0) {
            return filename.substring(index + 1);
        } else {
            return "";
        }
    }


    /**
     * Any type other than Photo, including null, maps to the video thumbnail extension.
     */
    private String getThumbnailPath() {
        if (mType == MediaItemType.Photo) {
            return changeFilenameExtension(mFileName, FILE_EXTENSION_PHOTO_THUMBNAIL);
        } else {
            return changeFilenameExtension(mFileName, FILE_EXTENSION_VIDEO_THUMBNAIL);
        }
    }

    /**
     * Returns true only when a JPEG thumbnail file was written next to the video; every failure
     * path returns false.
     */
    public static boolean generateVideoThumbnail(String videoPath) {
        Bitmap source;
        Bitmap bitmap;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // getFrameAtTime takes microseconds, so this asks for a frame at the very start. A
            // null frame passes through resizeThumbnailBitmap as null.
            source = retriever.getFrameAtTime(5);
            bitmap = resizeThumbnailBitmap(source);
        } catch (IllegalArgumentException ex) {
            return false;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // A return inside finally replaces whatever result the try or catch blocks produced,
            // so a failing release always yields false.
            try {
                retriever.release();
            } catch (RuntimeException | java.io.IOException ex) {
                return false;
            }
        }

        // Write the bitmap to the intermediate file
        String thumbnailPath = MediaItem.changeFilenameExtension(videoPath, MediaItem.FILE_EXTENSION_VIDEO_THUMBNAIL);

        // Any earlier thumbnail is deleted before the null check, so a failed grab leaves no stale
        // thumbnail behind.
        File f = new File(thumbnailPath);
        if (f.exists()) {
            f.delete();
        }

        // A failed frame grab or decode leaves no bitmap, and then no thumbnail file.
        if (bitmap == null)
            return false;

        try {
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(thumbnailPath);
            // The thumbnail is JPEG at quality 90, whatever its file extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Keeps the aspect ratio with the shorter side at THUMBNAIL_SIZE, enlarging small sources too.
     * Example: 1600x1200 gives ratio 1.333, so 266x200; 1200x1600 gives ratio 0.75, so 200x266; a
     * square falls to the else branch as 200x200.
     */
    private static Bitmap resizeThumbnailBitmap(Bitmap original) {
        if (original == null) {
            return null;
        }


        float ratio = (float) original.getWidth() / (float) original.getHeight();

        int newWidth;
        int newHeight;

        // The shorter side is scaled to THUMBNAIL_SIZE
        if (ratio > 1) {
            newWidth = (int) (ratio * THUMBNAIL_SIZE);
            newHeight = THUMBNAIL_SIZE;
        } else {
            newWidth = THUMBNAIL_SIZE;
            newHeight = (int) (THUMBNAIL_SIZE / ratio);

        }
        return Bitmap.createScaledBitmap(original, newWidth, newHeight, false);
    }

    /**
     * Decodes twice: first only the bounds, then a subsampled bitmap, so a large photo is never
     * decoded at full size.
     */
    public static boolean generatePhotoThumbnail(String photoPath) {

        Bitmap source;

        //First decode with inJustDecodeBounds=true to check dimensions
        File f = new File(photoPath);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), options);

        //Check if decoding was successful
        if (options.outWidth == -1 || options.outHeight == -1) {
            return false;
        }

        //Calculate inSampleSize
        int maxSize = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
        // Example: 4000x3000 gives 4000 / 200 = 20. The decoder rounds this down to a power of
        // two, 16, for about 250x188, and resizing then gives 267x200. A longest side under 200
        // gives 0, which the decoder treats as 1.
        int inSampleSize = maxSize / THUMBNAIL_SIZE;

        //Decode with inSampleSize
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = inSampleSize;
        source = BitmapFactory.decodeFile(f.getPath(), options2);
        Bitmap bitmap = resizeThumbnailBitmap(source);

        // Write the bitmap to the intermediate file
        String thumbnailPath = MediaItem.changeFilenameExtension(photoPath, MediaItem.FILE_EXTENSION_PHOTO_THUMBNAIL);

        // As with video, the old thumbnail is removed before a null bitmap returns false.
        f = new File(thumbnailPath);
        if (f.exists()) {
            f.delete();
        }

        if (bitmap == null)
            return false;

        try {
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(thumbnailPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public static String changeFilenameExtension(String filename, MediaItemType mediaType) {
        return changeFilenameExtension(filename, getExtension(mediaType));
    }

    /**
     * Replaces only the text after the last '.': "dir/P-S.a" with "b" gives "dir/P-S.b". A name
     * without a '.' makes substring throw.
     */
    public static String changeFilenameExtension(String filename, String extension) {
        String basename = filename.substring(0, filename.lastIndexOf('.'));
        return basename + "." + extension;
    }

    public static String getFilename(Context context, String filePrefix, Date date, MediaItemType mediaType) {
        return getFilename(context, filePrefix, date, getExtension(mediaType));
    }

    public static String getFilename(Context context, String filePrefix, Date date, String extension) {

        // Always uses the default library path. With a prefix free of '-', the result
        // "<path>/P-<stamp>.<ext>" splits into the two parts newInstance requires.
        return MediaItem.getMediaLibraryPaths(context)[0] + "/" + filePrefix + "-" + FilenameDateFormat.format(date) + "." + extension;
    }

    /**
     * The comparison is case-sensitive, unlike isMediaFile. An extension matching neither constant
     * leaves mType as it was, which is null on a new item.
     */
    public void setFileName(String filename) {
        String extension = getExtension(filename);
        if (extension.equals(FILE_EXTENSION_PHOTO)) {
            mType = MediaItemType.Photo;
        }
        if (extension.equals(FILE_EXTENSION_VIDEO)) {
            mType = MediaItemType.Video;
        }
        mFileName = filename;

        // A fresh MetaData is loaded on each call; the getters below throw NullPointerException
        // until this has run.
        mMetaData = new MetaData(mContext);
        mMetaData.loadMetaDataForMedia(filename);
    }

    public void setThumbnail(Bitmap thumbnail) {
        mThumbnail = thumbnail;
    }


    public String getFileName() {
        return mFileName;
    }

    public String getCaseNumber() {
        return mMetaData.getCaseNumber();
    }

    /**
     * The media set is the metadata's permission group.
     */
    public String getMediaSet() {
        return mMetaData.getPermissionGroup();
    }


    public String getAuthor() {
        return mMetaData.getAuthor();
    }

    public String getPostcode() {
        return mMetaData.getPostcode();
    }

    public String getPolicyHolder() {
        return mMetaData.getPolicyHolder();
    }

    public String getInsurer() {
        return mMetaData.getInsurer();
    }

    public Date getDateTime() {
        return mMetaData.getStartTime();
    }

    public Bitmap getThumbnail() {
        return mThumbnail;
    }

    public int getQualityIconResourceId() {

        String quality = mMetaData.getResolutionString();

        // A missing resolution counts as medium. Matching ignores case, and any unrecognised
        // string also gets the medium icon.
        if (quality == null) {
            quality = "Medium";
        }
        if (quality.equalsIgnoreCase("low")) {
            return R.drawable.quality_low_small;
        } else if (quality.equalsIgnoreCase("high")) {
            return R.drawable.quality_high_small;
        } else {
            return R.drawable.quality_medium_small;
        }
    }

    public int getMediaTypeIconResourceId() {
        if (mType == MediaItemType.Photo) {
            return R.drawable.photosmall;
        } else if (mType == MediaItemType.Video) {
            return R.drawable.videosmall;
        } else {
            // 0 stands for "no icon" when the type is unknown.
            return 0;
        }
    }


    /*
     Return array of external storage path
     */
    public static String[] getMediaLibraryPaths(Context context) {

        SecurePreferences prefs;
        String[] paths = new String[2];

        prefs = new SecurePreferences(context);
        prefs.getString("inet_user", "");
        prefs.getString("inet_server_addr", "");

        createDirIfNotExists("/sdcard/B2C/Media");

        paths[MEDIA_LIBRARY_DEFAULT_PATH] = "/sdcard/B2C/Media";
        paths[MEDIA_LIBRARY_LEGACY_PATH] = "/sdcard/B2C/Media";
        return paths;
    }

    /**
     * Returns true when the directory already exists or mkdirs creates it, including any missing
     * parents.
     */
    private static boolean createDirIfNotExists(String path) {
        boolean ret = true;

        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Checks each path in order and returns the first problem found: missing, then unreadable,
     * then unwritable. Since getMediaLibraryPaths tries to create the folder first, NO_STORAGE
     * means that creation failed.
     */
    public static int verifyMediaLibraryFolder(Context context) {
        String[] paths = getMediaLibraryPaths(context);

        for (String path : paths) {
            File file = new File(path);
            if (!file.exists()) {
                return MEDIA_LIBRARY_NO_STORAGE;
            } else if (!file.canRead()) {
                return MEDIA_LIBRARY_NOT_READABLE;
            } else if (!file.canWrite()) {
                return MEDIA_LIBRARY_NOT_WRITABLE;
            }
        }
        return MEDIA_LIBRARY_OK;
    }

    public MediaItemType getType() {
        return mType;
    }

    public static boolean isMediaFile(String filename) {
        // Lowercases with the default locale and checks only the suffix, so upper-case extensions
        // match, and so does a name that merely ends in those letters without a dot.
        String temp = filename.toLowerCase(Locale.getDefault());
        return (temp.endsWith(FILE_EXTENSION_PHOTO) || temp.endsWith(FILE_EXTENSION_VIDEO));
    }

    public String getComments() {
        return mMetaData.getComments();
    }
}
