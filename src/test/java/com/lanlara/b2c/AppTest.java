package com.lanlara.b2c;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.Activity_Avatar_Login;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

import host.Phone;
import host.PhoneCamera;
import host.PhoneRecorder;
import host.Servers;

/**
 * A phone with the app installed and the stub servers running; each test starts from a new
 * install, as the app's process would after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneRecorder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    public static final File MEDIA = new File("/sdcard/B2C/Media");

    protected Phone phone;
    protected Servers servers;

    @Before
    public void startPhone() throws Exception {
        Field current = Activity_B2C.class.getDeclaredField("mCurrentFragment");
        current.setAccessible(true);
        current.setInt(null, -1);
        deleteMedia();
        servers = new Servers(0);
        phone = new Phone();
    }

    @After
    public void stopServers() throws Exception {
        servers.stop();
        deleteMedia();
    }

    private static void deleteMedia() {
        File[] files = MEDIA.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
    }

    /**
     * Starts the app, allows its permissions and points it at the stub server over http.
     */
    protected void openLogin() throws Exception {
        phone.start(Activity_Avatar_Login.class.getName());
        phone.answer(true);
        phone.tap("advancedSettingButton_Frame");
        phone.type("serverAddress", servers.address());
        phone.tap("checkSecure");
        phone.tap("Back");
    }

    protected void enter(String claimRef, String pin) throws Exception {
        phone.type("etxReference", claimRef);
        phone.type("etxClaimPin", pin);
        phone.tap("Login");
    }

    /**
     * Logs in to the claim for the first time and accepts the terms: the main screen shows Home.
     */
    protected void logIn(String claimRef, String pin) throws Exception {
        openLogin();
        enter(claimRef, pin);
        phone.tap("Accept");
    }

    /**
     * The element's value, status and row id.
     */
    protected String[] element(String section, String element) {
        Db_Connector db = db();
        Cursor cursor = db.getQuest_ElementsForSection(section, "CLM1001");
        String[] found = null;
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("element")).equals(element))
                found = new String[]{cursor.getString(cursor.getColumnIndex("element_values")), cursor.getString(cursor.getColumnIndex("element_status")), cursor.getString(cursor.getColumnIndex("_id"))};
        }
        cursor.close();
        db.close();
        return found;
    }

    /**
     * Stores answers of the Incident section as the questionnaire would: pairs of element and value.
     */
    protected void answer(String... answers) {
        Db_Connector db = db();
        for (int i = 0; i < answers.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("element_values", answers[i + 1]);
            values.put("element_status", 2);
            db.updateQuest_Element(values, Integer.parseInt(element("Incident", answers[i])[2]));
        }
        db.close();
    }

    /**
     * From Home: a photo with the camera screen, back to Home.
     */
    protected void takePhoto() throws Exception {
        phone.tap("Photo");
        phone.tap("Capture");
        phone.back();
    }

    /**
     * From Home: a video with the camera screen, back to Home.
     */
    protected void recordVideo() throws Exception {
        phone.tap("Video");
        phone.tap("Record");
        phone.tap("Stop");
        phone.back();
    }

    /**
     * A media row for the damage photos element, as capturing one for it would leave.
     */
    protected void photographDamage() {
        ContentValues media = new ContentValues();
        media.put("claim_ref", "CLM1001");
        media.put("element_id", Integer.parseInt(element("Evidence", "DamagePhotos")[2]));
        media.put("media_filename", "/sdcard/B2C/Media/none.yrfcip");
        media.put("media_type", 0);
        Db_Connector db = db();
        db.insertNewMedia(media);
        db.close();
    }

    protected static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    protected static Db_Connector db() {
        Db_Connector db = new Db_Connector(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }
}
