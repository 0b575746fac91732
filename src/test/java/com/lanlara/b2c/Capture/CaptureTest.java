/*
 * Checks the capture feature from the outside: a user logs in with a claim and PIN, taps through
 * the photo and video screens of a simulated phone, and the test inspects what was left behind.
 * That covers the media files in MEDIA, the metadata file stored beside each one and the database
 * rows. Other tests drive Robolectric's camera shadow, the bundle reader, the secure previewer,
 * encryption and file naming directly. Most tests start with logIn and then rely on the files and
 * rows that the capture screens create, so their assertions assume a fresh MEDIA folder and
 * database for each test.
 */
package com.lanlara.b2c.Capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlara.b2c.AppTest;
import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.SecurePhotoPreviewer.TouchImageViewActivity;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Capture.secure.Encryption;
import com.lanlara.b2c.Capture.util.AppBundle;
import com.lanlara.b2c.Capture.util.FileUtils;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.SDK.CameraPreview;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import host.Phone;

public class CaptureTest extends AppTest {

    /**
     * Sorting by path makes index 0 the same file on every run. If MEDIA is not a directory,
     * listFiles gives null and the sort throws a NullPointerException.
     */
    private File[] media(String extension) {
        File[] files = MEDIA.listFiles((dir, name) -> name.endsWith("." + extension));
        Arrays.sort(files);
        return files;
    }

    @Test
    public void photoIsStoredWithItsMetadataAndRow() throws Exception {
        logIn("CLM1001", "1234");
        phone.tap("Photo");
        assertTrue(phone.top() instanceof CaptureActivity);
        assertEquals("Claim: CLM1001", ((TextView) phone.find("txtTopLabel")).getText().toString());

        // These coordinates are the ones later looked for in the raw metadata text.
        phone.fix(51.5074, -0.1278);
        phone.tap("Capture");

        File[] photos = media(MediaItem.FILE_EXTENSION_PHOTO);
        assertEquals(1, photos.length);
        // The name is the claim reference, then date and time digits, then the photo extension.
        // namingAndMetadataFindEachOther shows the digit order is ddMMyyyy_HHmmss.
        assertTrue(photos[0].getName().matches("CLM1001-\\d{8}_\\d{6}\\.yrfcip"));
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // 1280 by 960 is the size at the default Medium quality, which the metadata also reports.
        // flashFlipAndQualityChangeState shows that High gives a width of 1600.
        assertEquals(1280, photo.getWidth());
        assertEquals(960, photo.getHeight());

        MetaData metaData = new MetaData(RuntimeEnvironment.getApplication());
        metaData.loadMetaDataForMedia(photos[0].getPath());
        assertEquals("CLM1001", metaData.getCaseNumber());
        assertEquals("svc_clm1001", metaData.getAuthor());
        assertEquals("Medium", metaData.getResolutionString());
        assertNotNull(metaData.getStartTime());
        // The metadata file has the media file's name with the metadata extension. Its raw text is
        // read so the stored latitude and longitude can be matched as JSON fields, and the text is
        // passed as the failure message.
        String stored = new String(FileUtils.convertFileToByteArray(new File(MediaItem.changeFilenameExtension(photos[0].getPath(), MediaItem.FILE_EXTENSION_METADATA))));
        assertTrue(stored, stored.contains("\"latitude\":51.5074") && stored.contains("\"longitude\":-0.1278"));

        Db_Connector db = db();
        // The row ID comes from the claim's media list, and that ID is then used for a direct row
        // lookup.
        int id = db.getMediaWithoutBookmarks("CLM1001").get(0).getID();
        db.open();
        Cursor row = db.getMediaItem(id);
        assertTrue(row.moveToFirst());
        assertEquals(photos[0].getPath(), row.getString(row.getColumnIndex("media_filename")));
        // Photos are stored with media type 0; videos use 1, as videoIsRecordedWithItsRow checks.
        assertEquals(0, row.getInt(row.getColumnIndex("media_type")));
        assertEquals(-1, row.getInt(row.getColumnIndex("element_id")));
        row.close();
    }

    @Test
    public void twoPhotosGiveTwoFilesAndRows() throws Exception {
        logIn("CLM1001", "1234");
        phone.tap("Photo");
        phone.tap("Capture");
        phone.tap("Capture");

        assertEquals(2, media(MediaItem.FILE_EXTENSION_PHOTO).length);
        assertEquals(2, db().getMediaWithoutBookmarks("CLM1001").size());
    }

    @Test
    public void flashFlipAndQualityChangeState() throws Exception {
        logIn("CLM1001", "1234");
        phone.tap("Photo");

        // Each toggle is found by its current label and then shows the other state, so after one
        // tap the old label is gone and the new one is shown.
        phone.tap("Flash Off");
        assertTrue(phone.shows("Flash On"));
        phone.tap("Back Camera");
        assertTrue(phone.shows("Front Camera"));
        phone.tap("Medium");
        assertTrue(phone.shows("High"));
        phone.tap("Capture");

        // The capture after switching to High is 1600 wide, against 1280 at Medium.
        assertEquals(1600, BitmapFactory.decodeFile(media(MediaItem.FILE_EXTENSION_PHOTO)[0].getPath()).getWidth());
    }

    @Test
    public void camerasAreOpenedByFacingAndSetUpWhenFlipped() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera list is cleared first so that exactly these two cameras exist: id 0 faces the
        // front and id 1 faces the back.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        logIn("CLM1001", "1234");
        phone.tap("Photo");
        // Opening the photo screen picks the back-facing camera, id 1, rather than simply the
        // first id.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        phone.tap("Back Camera");
        // Flipping opens the front-facing camera, id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = ((CameraPreview) ((FrameLayout) phone.find("previewFrame")).getChildAt(0)).getCamera();
        // The preview's camera must be configured after the flip; a preview width of 320 shows its
        // parameters were set up.
        assertEquals(320, camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void unreadableBundleGivesAnEmptyLabelAndDefaults() throws Exception {
        File bundle = new File(Environment.getExternalStorageDirectory(), "LanlaRa/bundles/@/main/homescreen.json");
        bundle.getParentFile().mkdirs();
        // The bundle file is cut off in the middle of a JSON object, so it cannot be parsed.
        Files.write(bundle.toPath(), "{\"photoScreen\":".getBytes());
        AppBundle broken = new AppBundle(RuntimeEnvironment.getApplication());

        assertEquals("", broken.getTopLabel(Capture.CaptureMode.STILL_PHOTO));
        // The delta of 0 requires the default distance to be exactly 1.
        assertEquals(1, broken.getLocationUpdateDistance(Capture.CaptureMode.STILL_PHOTO), 0);
    }

    @Test
    public void videoIsRecordedWithItsRow() throws Exception {
        logIn("CLM1001", "1234");
        phone.tap("Video");
        phone.tap("Record");
        // Starting a recording switches the button label to Stop.
        assertTrue(phone.shows("Stop"));
        phone.tap("Stop");

        File[] videos = media(MediaItem.FILE_EXTENSION_VIDEO);
        assertEquals(1, videos.length);
        // A non-empty file shows the recorder output was written when recording stopped.
        assertTrue(videos[0].length() > 0);
        assertEquals(1, db().getMediaWithoutBookmarks("CLM1001").get(0).getMediaType());
        // Video gets a metadata file beside it, like photos do.
        assertTrue(new File(MediaItem.changeFilenameExtension(videos[0].getPath(), MediaItem.FILE_EXTENSION_METADATA)).exists());
    }

    @Test
    public void locationOffStopsTheCamera() throws Exception {
        logIn("CLM1001", "1234");
        phone.setLocation(false);
        phone.tap("Photo");

        // With location off, the screen shows this dialog message instead of staying on the
        // capture screen.
        assertEquals("Location Not Enabled", ((TextView) Phone.openDialog().findViewById(android.R.id.message)).getText().toString());
        // The home activity is on top again, so the capture activity did not remain open.
        assertTrue(phone.top() instanceof com.lanlara.b2c.Activity_B2C);
    }

    @Test
    public void securePreviewShowsTheWholeDecryptedPhoto() throws Exception {
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.jpg");
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // A single opaque colour is used, so the JPEG decodes back at exactly 640 by 480.
        frame.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        phone.preview(jpeg.getPath());

        assertTrue(phone.top() instanceof TouchImageViewActivity);
        ImageView view = (ImageView) phone.find("img");
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        RectF inView = new RectF(0, 0, 640, 480);
        // The image matrix maps the bitmap's bounds into view coordinates, which shows where the
        // photo is drawn.
        view.getImageMatrix().mapRect(inView);
        // A 640 by 480 photo has a height of 0.75 times its width. If it fills a view 1080 wide,
        // it is 810 high and is centred with equal gaps above and below. This assumes the view is
        // taller than three quarters of its width.
        float height = view.getWidth() * 0.75f;
        assertEquals(new RectF(0, (view.getHeight() - height) / 2, view.getWidth(), (view.getHeight() + height) / 2), inView);
    }

    @Test
    public void encryptionRoundTripsAndRefusesOtherData() throws Exception {
        byte[] plain = "the app's own media".getBytes();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.yrfcip");
        Encryption.encryptAndSaveBytes(plain, file.getPath());
        byte[] encrypted = FileUtils.convertFileToByteArray(file);

        assertArrayEquals(plain, Encryption.decryptBytes(encrypted));
        // Flipping one bit of the last byte must make decryptBytes return null rather than altered
        // data.
        encrypted[encrypted.length - 1] ^= 1;
        assertNull(Encryption.decryptBytes(encrypted));
        // Bytes that were never encrypted are refused the same way.
        assertNull(Encryption.decryptBytes(plain));
    }

    @Test
    public void namingAndMetadataFindEachOther() throws Exception {
        Calendar date = Calendar.getInstance();
        date.set(2020, Calendar.FEBRUARY, 1, 10, 15, 0);
        // The time fields set here, with seconds at 0, appear in the name as day, month, year,
        // then hour, minute and second.
        String name = MediaItem.getFilename(RuntimeEnvironment.getApplication(), "CLM1001", date.getTime(), MediaItem.MediaItemType.Video);
        assertEquals("/sdcard/B2C/Media/CLM1001-01022020_101500.yrfdiv", name);

        // The media file is created so that the metadata is attached to a file that exists.
        new File(name).createNewFile();
        MetaData written = new MetaData(RuntimeEnvironment.getApplication());
        written.loadMetaDataForMedia(name);
        written.setComments("Kitchen ceiling");
        written.setStartTime(new Date(1000L));
        written.save();

        MetaData read = new MetaData(RuntimeEnvironment.getApplication());
        // Loading through the metadata-extension name reaches the same record that was saved
        // through the video name.
        read.loadMetaDataForMedia(name.replace("yrfdiv", "yrfxtt"));
        assertEquals("Kitchen ceiling", read.getComments());
        assertEquals(new Date(1000L), read.getStartTime());
        // A MetaData that has loaded nothing reports empty comments, not null.
        assertEquals("", new MetaData(RuntimeEnvironment.getApplication()).getComments());

        new File(name).delete();
        // Once its media file is gone, saving the metadata fails and returns false.
        assertFalse(read.save());
    }
}
