/*
 * Tests for captured media: the viewer for photos and videos, deleting from the viewer, and adding
 * or removing photos for the questionnaire's "Photos of the damage" element through the media
 * browser. They check files in MEDIA, the metadata comments, the media rows, and the Evidence
 * element status. In the element test, status "2" follows adding a photo and "1" follows removing
 * it.
 */
package com.lanlara.b2c.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.AppTest;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Database.Db_Connector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class MediaTest extends AppTest {

    private String photoFile() {
        // Path of the first photo file in the media folder; the tests that call it have taken
        // exactly one photo.
        return MEDIA.listFiles((dir, name) -> name.endsWith(".yrfcip"))[0].getPath();
    }

    /**
     * Reads element_status of the named Evidence element. It returns null if the element is
     * absent, and the last matching row wins.
     */
    private String status(String element) {
        Db_Connector db = db();
        Cursor cursor = db.getQuest_ElementsForSection("Evidence", "CLM1001");
        String status = null;
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("element")).equals(element))
                status = cursor.getString(cursor.getColumnIndex("element_status"));
        }
        cursor.close();
        db.close();
        return status;
    }

    @Test
    public void viewerShowsThePhotoAndKeepsItsComment() throws Exception {
        logIn("CLM1001", "1234");
        takePhoto();
        String photo = photoFile();
        phone.tap("Send");
        phone.tap("cardImage");

        assertTrue(phone.top() instanceof Activity_MediaViewer);
        // The viewer shows the photo as a 1280-pixel-wide bitmap.
        assertEquals(1280, ((BitmapDrawable) ((ImageView) phone.find("mediaPhoto")).getDrawable()).getBitmap().getWidth());
        assertEquals("Tap to add comments", ((EditText) phone.find("commandBottomCenter")).getHint().toString());

        // The comment is typed with leading and trailing spaces but saved trimmed to the photo's
        // metadata when leaving the viewer, and shown again on reopening.
        phone.type("commandBottomCenter", " Ceiling stain ");
        phone.back();
        MetaData metaData = new MetaData(RuntimeEnvironment.getApplication());
        metaData.loadMetaDataForMedia(photo);
        assertEquals("Ceiling stain", metaData.getComments());

        phone.tap("cardImage");
        assertEquals("Ceiling stain", ((EditText) phone.find("commandBottomCenter")).getText().toString());
    }

    @Test
    public void deleteMediaRemovesFilesAndRowAndCancelKeepsThem() throws Exception {
        logIn("CLM1001", "1234");
        takePhoto();
        String photo = photoFile();
        phone.tap("Send");
        phone.tap("cardImage");
        phone.tap("Delete Media");
        // Cancel leaves the viewer open and the file in place. Remove returns to the main activity
        // and deletes the photo, its metadata and thumbnail files, and its row.
        phone.tap("Cancel");
        assertTrue(phone.top() instanceof Activity_MediaViewer);
        assertTrue(new File(photo).exists());

        phone.tap("Delete Media");
        phone.tap("Remove");

        assertTrue(phone.top() instanceof Activity_B2C);
        assertFalse(new File(photo).exists());
        assertFalse(new File(MediaItem.changeFilenameExtension(photo, MediaItem.FILE_EXTENSION_METADATA)).exists());
        assertFalse(new File(MediaItem.changeFilenameExtension(photo, MediaItem.FILE_EXTENSION_PHOTO_THUMBNAIL)).exists());
        assertEquals(0, db().getMediaWithoutBookmarks("CLM1001").size());
    }

    @Test
    public void viewerPlaysAVideoFromItsFile() throws Exception {
        logIn("CLM1001", "1234");
        recordVideo();
        phone.tap("Send");
        phone.tap("cardImage");

        String video = MEDIA.listFiles((dir, name) -> name.endsWith(".yrfdiv"))[0].getPath();
        // The VideoView is given the recorded video file's path.
        assertEquals(video, shadowOf((VideoView) phone.find("mediaVideo")).getVideoPath());
    }

    @Test
    public void elementMediaIsAddedAndRemovedThroughTheBrowser() throws Exception {
        logIn("CLM1001", "1234");
        phone.tap("Your Details");
        phone.tap("Evidence");
        assertTrue(phone.shows("No Media"));

        phone.tap("Photos of the damage>ImageView");
        assertTrue(phone.top() instanceof Activity_MediaBrowser);
        phone.tap("Add Photo");
        // Capturing from the browser attaches the photo to the element, so its status becomes "2"
        // and the section shows "1 Media Item".
        phone.tap("Capture");
        phone.back();

        assertTrue(phone.top() instanceof Activity_MediaBrowser);
        assertTrue(phone.shows("Photo"));
        assertEquals("2", status("DamagePhotos"));
        phone.back();
        assertTrue(phone.shows("1 Media Item"));

        phone.tap("Photos of the damage>ImageView");
        // Holding REMOVE detaches the photo, so the element becomes required again ("1") and "No
        // Media" is shown.
        phone.hold("REMOVE (Hold)");
        assertEquals("1", status("DamagePhotos"));
        phone.back();
        assertTrue(phone.shows("No Media"));
    }
}
