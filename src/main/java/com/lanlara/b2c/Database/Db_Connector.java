/*
 * Keeps one SQLiteOpenHelper shared by every instance through static fields, and counts how many
 * instances hold an open handle so the helper closes only when that count returns to zero. An
 * instance opens at most once, because open does nothing while mDb is set. Queries go through
 * select, which returns all columns ordered by _id, or through direct mDb calls whose arguments
 * are built by args. Methods that return a cursor leave both the cursor and the connection to the
 * caller, while the media list and count helpers open and close around their own work.
 */
package com.lanlara.b2c.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlara.b2c.Database.Records.Media_Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: logins, the claim's service data, customer and handler, the downloaded
 * questionnaire with its answers, and the media captured for the claim. Callers open() before the
 * queries that return cursors and close() after them.
 *
 * Questionnaire elements share one table: parent_type 0 is an element of a section, 1 an element
 * of a sub-section's definition (sect_id is the sub-section's _id) and 2 an element of a repeated
 * sub-section instance (sect_id is the instance's _id, parent_element_id the SubSection element).
 */
public class Db_Connector {

    /**
     * The schema is created only when the database file is new; onUpgrade does nothing, so raising
     * the version alters no table.
     */
    private static final String DATABASE_NAME = "lanlara_b2c.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Public so that callers can name a table for clearTable.
     */
    public static final String TABLE_LOGIN = "table_login";
    public static final String TABLE_CLAIM = "table_claim";
    public static final String TABLE_QUEST = "table_quest";
    public static final String TABLE_QUEST_SECTIONS = "table_quest_sections";
    public static final String TABLE_QUEST_ELEMENTS = "table_quest_elements";
    public static final String TABLE_QUEST_LISTGROUP = "table_quest_listgroup";
    public static final String TABLE_QUEST_SUBSECTIONS = "table_quest_subsections";
    public static final String TABLE_QUEST_REPEATED = "table_quest_repeated";
    public static final String TABLE_MEDIA = "table_media";

    /**
     * The queries below use the literal values 0, 1 and 2 rather than these constants, so changing
     * a constant changes no query.
     */
    public static final int PARENT_TYPE_SECTION = 0;
    public static final int PARENT_TYPE_SUBSECTION = 1;
    public static final int PARENT_TYPE_REPEATED = 2;

    // A required element (or a SubSection, which stands for its children) still unanswered.
    private static final String OUTSTANDING = " AND element_status=1 AND (element_is_required='true' OR element_type='SubSection')";

    /**
     * Builds the schema once in onCreate on first open; there is no migration step.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Login rows; getCurrentLogin reads them newest first.
            db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, login_date TEXT, login_auth TEXT)");
            // claim_ref is UNIQUE, which is what lets insertOrReplaceClaim replace the whole claim
            // row.
            db.execSQL("CREATE TABLE " + TABLE_CLAIM + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT UNIQUE, auth_code TEXT,"
                    + " sdk_username TEXT, sdk_password TEXT, server TEXT, stun_server TEXT,"
                    + " customer_title TEXT, customer_firstname TEXT, customer_surname TEXT,"
                    + " handler_name TEXT, handler_mobile TEXT, handler_tele TEXT, handler_email TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_QUEST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, quest_id TEXT,"
                    + " quest_name TEXT, quest_status INTEGER DEFAULT 0, upload_selected INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_QUEST_SECTIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, quest_id TEXT,"
                    + " section TEXT, section_name TEXT, section_inst TEXT, section_status INTEGER DEFAULT 0,"
                    + " avatar_mp_fn TEXT, avatar_seq_fn TEXT, avatar_stage INTEGER DEFAULT 0)");
            // element_status 1 and element_is_required stored as the text 'true' are what
            // OUTSTANDING tests. parent_type, sect_id and parent_element_id place an element as
            // described in the class comment.
            db.execSQL("CREATE TABLE " + TABLE_QUEST_ELEMENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, element_quest_id TEXT,"
                    + " element TEXT, element_type TEXT, element_title TEXT, element_section TEXT, element_parent_id INTEGER,"
                    + " element_list_group TEXT, element_instructions TEXT, element_is_required TEXT, element_media_options TEXT,"
                    + " element_format_type TEXT, element_repeatable TEXT, element_default_value TEXT, element_values TEXT,"
                    + " element_status INTEGER DEFAULT 0, element_readonly INTEGER DEFAULT 0,"
                    + " parent_type INTEGER DEFAULT 0, sect_id INTEGER, parent_element_id INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_QUEST_LISTGROUP + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, list_group TEXT,"
                    + " item_key TEXT, item_name TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_QUEST_SUBSECTIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, section TEXT, section_name TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_QUEST_REPEATED + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, section TEXT, section_name TEXT,"
                    + " element_id INTEGER, parent_element TEXT, section_instance INTEGER)");
            // An element_id of -1 marks media that is not tied to a questionnaire element.
            // media_type is 0 for a photo and 1 for a video, as CaptureActivity writes it.
            db.execSQL("CREATE TABLE " + TABLE_MEDIA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, claim_ref TEXT, element_id INTEGER DEFAULT -1,"
                    + " media_filename TEXT, media_type INTEGER, media_title TEXT, media_description TEXT,"
                    + " upload_selected INTEGER DEFAULT 0, upload_state INTEGER DEFAULT 0, upload_id TEXT,"
                    + " is_bookmark INTEGER DEFAULT 0, bookmark_parent_guid TEXT)");
        }

        /**
         * Empty: a version change leaves the existing tables as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * One helper for the application, so that every connector shares one connection; it is
     * closed when the last connector that opened it closes.
     */
    private static DatabaseHelper sHelper;
    /**
     * Identifies the application context that sHelper was built for.
     */
    private static Context sApplication;
    /**
     * The number of instances whose mDb is currently set.
     */
    private static int sOpenCount;

    private SQLiteDatabase mDb;

    /**
     * Only a different application context, normally on the first construction, builds a new
     * helper and resets the count. Constructing never opens the database.
     */
    public Db_Connector(Context context) {
        synchronized (Db_Connector.class) {
            if (sApplication != context.getApplicationContext()) {
                sApplication = context.getApplicationContext();
                sHelper = new DatabaseHelper(sApplication);
                sOpenCount = 0;
            }
        }
    }

    /**
     * getWritableDatabase creates the schema on first use. A second open on the same instance does
     * not raise the count.
     */
    public void open() {
        synchronized (Db_Connector.class) {
            if (mDb == null) {
                mDb = sHelper.getWritableDatabase();
                sOpenCount++;
            }
        }
    }

    /**
     * Each instance lowers the count once. When the count reaches zero the shared helper closes,
     * which closes the database for every instance.
     */
    public void close() {
        synchronized (Db_Connector.class) {
            if (mDb != null) {
                mDb = null;
                if (--sOpenCount == 0)
                    sHelper.close();
            }
        }
    }

    /**
     * Passing null columns returns every column, and ordering by _id returns rows in insertion
     * order.
     */
    private Cursor select(String table, String where, String... args) {
        return mDb.query(table, null, where, args, null, null, "_id");
    }

    private int insert(String table, ContentValues values) {
        // The new row's _id narrowed to int, or -1 when SQLite reports that the insert failed.
        return (int) mDb.insert(table, null, values);
    }

    /**
     * Converts each value with String.valueOf, so 42 becomes "42" and a null becomes "null".
     */
    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = String.valueOf(values[i]);
        return result;
    }

    public void clearTable(String table) {
        // Deletes every row of the table; the instance must be open.
        mDb.delete(table, null, null);
    }

    //<editor-fold desc="Login and claim">
    public void insertNewLogin(ContentValues values) {
        insert(TABLE_LOGIN, values);
    }

    /**
     * The latest login first.
     */
    public Cursor getCurrentLogin() {
        // Ordered by descending _id so the first row is the most recent login.
        return mDb.query(TABLE_LOGIN, null, null, null, null, null, "_id DESC");
    }

    public void insertOrReplaceClaim(ContentValues values) {
        // With the UNIQUE claim_ref, SQLite deletes the old row and inserts this one, so columns
        // missing from values end up null and the _id changes.
        mDb.insertWithOnConflict(TABLE_CLAIM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateCustomer(ContentValues values, String claimRef) {
        // Skipped when there is nothing to set, because SQLiteDatabase.update rejects empty
        // values.
        if (values.size() > 0)
            mDb.update(TABLE_CLAIM, values, "claim_ref=?", args(claimRef));
    }

    public Cursor getServiceData(String claimRef) {
        return mDb.query(TABLE_CLAIM, new String[]{"sdk_username", "sdk_password", "server", "stun_server"}, "claim_ref=?", args(claimRef), null, null, null);
    }

    public Cursor getAuth(String claimRef) {
        return mDb.query(TABLE_CLAIM, new String[]{"auth_code"}, "claim_ref=?", args(claimRef), null, null, null);
    }

    public Cursor getCustomer(String claimRef) {
        // Returns no rows until a surname has been stored for the claim.
        return mDb.query(TABLE_CLAIM, new String[]{"customer_title", "customer_firstname", "customer_surname"},
                "claim_ref=? AND customer_surname IS NOT NULL", args(claimRef), null, null, null);
    }

    public Cursor getClaimHandler(String claimRef) {
        return mDb.query(TABLE_CLAIM, new String[]{"handler_name", "handler_mobile", "handler_tele", "handler_email"}, "claim_ref=?", args(claimRef), null, null, null);
    }
    //</editor-fold>

    //<editor-fold desc="Questionnaire">
    public Cursor getQuest(String claimRef) {
        return select(TABLE_QUEST, "claim_ref=?", claimRef);
    }

    public int insertNewQuest(ContentValues values) {
        // Returns the new _id for use as a parent id, or -1.
        return insert(TABLE_QUEST, values);
    }

    public void updateQuest(ContentValues values, String claimRef, String questId) {
        mDb.update(TABLE_QUEST, values, "claim_ref=? AND quest_id=?", args(claimRef, questId));
    }

    public int insertNewQuest_Section(ContentValues values) {
        return insert(TABLE_QUEST_SECTIONS, values);
    }

    public int insertNewQuest_Element(ContentValues values) {
        return insert(TABLE_QUEST_ELEMENTS, values);
    }

    public void insertNewQuest_ListGroupItem(ContentValues values) {
        insert(TABLE_QUEST_LISTGROUP, values);
    }

    public int insertNewQuest_SubSection(ContentValues values) {
        return insert(TABLE_QUEST_SUBSECTIONS, values);
    }

    public Cursor getAllQuest_Sections(String claimRef) {
        return select(TABLE_QUEST_SECTIONS, "claim_ref=?", claimRef);
    }

    public Cursor getQuest_Section(String section, String claimRef) {
        return select(TABLE_QUEST_SECTIONS, "section=? AND claim_ref=?", section, claimRef);
    }

    public void updateQuest_Section(ContentValues values, int sectionId) {
        mDb.update(TABLE_QUEST_SECTIONS, values, "_id=?", args(sectionId));
    }

    public Cursor getQuest_ElementsForSection(String section, String claimRef) {
        // Only section elements (parent_type 0); definition and instance elements are excluded.
        return select(TABLE_QUEST_ELEMENTS, "parent_type=0 AND element_section=? AND claim_ref=?", section, claimRef);
    }

    public Cursor getQuest_ElementsForSectionWithParentId(String section, String claimRef, int parentId) {
        // Narrows the section's elements to the children of one element.
        return select(TABLE_QUEST_ELEMENTS, "parent_type=0 AND element_section=? AND claim_ref=? AND element_parent_id=?", args(section, claimRef, parentId));
    }

    public Cursor getQuest_ElementsRequiredForSection(String section, String claimRef) {
        // The section's required elements still at status 1, including SubSection elements, which
        // stand for their children.
        return select(TABLE_QUEST_ELEMENTS, "parent_type=0 AND element_section=? AND claim_ref=?" + OUTSTANDING, section, claimRef);
    }

    public Cursor getQuest_ElementsRequiredForClaim(String claimRef) {
        // The same test as above across all sections of the claim.
        return select(TABLE_QUEST_ELEMENTS, "parent_type=0 AND claim_ref=?" + OUTSTANDING, claimRef);
    }

    /**
     * Every answer of the claim, section elements and repeated instances' elements alike.
     */
    public Cursor getQuest_Answers(String claimRef) {
        // Excludes parent_type 1, the sub-section definitions, which hold no answers.
        return select(TABLE_QUEST_ELEMENTS, "parent_type<>1 AND claim_ref=?", claimRef);
    }

    public void updateQuest_Element(ContentValues values, int elementId) {
        mDb.update(TABLE_QUEST_ELEMENTS, values, "_id=?", args(elementId));
    }

    public Cursor getQuest_ListGroup_Items(String listGroup, String claimRef) {
        return mDb.query(TABLE_QUEST_LISTGROUP, new String[]{"_id", "item_name", "item_key"}, "list_group=? AND claim_ref=?", args(listGroup, claimRef), null, null, "_id");
    }

    public Cursor getQuest_SubSection(String subSection, String claimRef) {
        return select(TABLE_QUEST_SUBSECTIONS, "section=? AND claim_ref=?", subSection, claimRef);
    }

    public Cursor getQuest_ElementsForSubSection(String subSectionId, String claimRef) {
        // The sub-section's _id is passed as text and compared with sect_id.
        return select(TABLE_QUEST_ELEMENTS, "parent_type=1 AND sect_id=? AND claim_ref=?", subSectionId, claimRef);
    }

    /**
     * A section whose elements a sub-section without its own definition repeats.
     */
    public Cursor getQuest_TemplateSection(String section, String claimRef) {
        // The same query as getQuest_Section: a template is an ordinary section row.
        return getQuest_Section(section, claimRef);
    }

    public Cursor getQuest_ElementsForTemplate(String section, String claimRef) {
        // The template section's own parent_type 0 elements, as for any section.
        return getQuest_ElementsForSection(section, claimRef);
    }

    public Cursor getQuest_RepeatedSubSections(int elementId, String claimRef) {
        // The instances created for one SubSection element, in creation order.
        return select(TABLE_QUEST_REPEATED, "element_id=? AND claim_ref=?", args(elementId, claimRef));
    }

    public int insertNewQuest_RepeatedSubSection(ContentValues values) {
        return insert(TABLE_QUEST_REPEATED, values);
    }

    public void updateQuest_RepeatedSubSectionIndex(ContentValues values, int repeatedSectionId) {
        mDb.update(TABLE_QUEST_REPEATED, values, "_id=?", args(repeatedSectionId));
    }

    /**
     * Removes the instance and its elements.
     */
    public void deleteQuest_RepeatedSubSection(int repeatedSectionId, String claimRef) {
        // The instance row goes first, then the elements whose parent_type is 2 and whose sect_id
        // is the instance's _id.
        mDb.delete(TABLE_QUEST_REPEATED, "_id=? AND claim_ref=?", args(repeatedSectionId, claimRef));
        mDb.delete(TABLE_QUEST_ELEMENTS, "parent_type=2 AND sect_id=? AND claim_ref=?", args(repeatedSectionId, claimRef));
    }

    public Cursor getQuest_RepeatedSubSectionElements(int repeatedSectionId, String claimRef) {
        return select(TABLE_QUEST_ELEMENTS, "parent_type=2 AND sect_id=? AND claim_ref=?", args(repeatedSectionId, claimRef));
    }

    public int insertNewQuest_RepeatedSubSectionElement(ContentValues values) {
        return insert(TABLE_QUEST_ELEMENTS, values);
    }

    public void updateQuest_RepeatedSubSectionElement(ContentValues values, int repeatedSectionId, int elementId) {
        // Matching sect_id as well as _id means that an element id from another instance changes
        // nothing.
        mDb.update(TABLE_QUEST_ELEMENTS, values, "_id=? AND sect_id=?", args(elementId, repeatedSectionId));
    }

    /**
     * The required elements of the SubSection element's instances that are still unanswered.
     */
    public Cursor getQuestAll_RepeatedSubSectionElements(int parentElementId, String claimRef) {
        // Elements across every instance of the SubSection element that are required and still at
        // status 1.
        return select(TABLE_QUEST_ELEMENTS, "parent_type=2 AND parent_element_id=? AND claim_ref=?" + OUTSTANDING, args(parentElementId, claimRef));
    }

    public Cursor getQuestAll_RepeatedSubSectionElements_Required(int parentElementId, String claimRef) {
        // All required elements of the instances, answered or not.
        return select(TABLE_QUEST_ELEMENTS, "parent_type=2 AND parent_element_id=? AND claim_ref=? AND element_is_required='true'", args(parentElementId, claimRef));
    }
    //</editor-fold>

    //<editor-fold desc="Media">
    public int insertNewMedia(ContentValues values) {
        // Returns the new media _id, or -1.
        return insert(TABLE_MEDIA, values);
    }

    public Cursor getMediaItem(int mediaId) {
        // At most one row, because _id is the primary key.
        return select(TABLE_MEDIA, "_id=?", args(mediaId));
    }

    public void removeMediaItem(int mediaId) {
        mDb.delete(TABLE_MEDIA, "_id=?", args(mediaId));
    }

    /**
     * Opens and closes the store itself.
     */
    public void removeMediaItem_ByFilename(String filename) {
        // If the caller already opened this instance, open does nothing and close still runs, so
        // the instance is closed afterwards. The same holds for the other methods here that open
        // and close themselves.
        open();
        mDb.delete(TABLE_MEDIA, "media_filename=?", args(filename));
        close();
    }

    public Cursor getMediaForElement(int elementId) {
        // Both photos and videos for the element, in insertion order.
        return select(TABLE_MEDIA, "element_id=?", args(elementId));
    }

    public void removeMediaForElement(int elementId) {
        // Removes only the rows; media files on disk are not touched here.
        mDb.delete(TABLE_MEDIA, "element_id=?", args(elementId));
    }

    public void updateMedia(ContentValues values, int mediaId) {
        mDb.update(TABLE_MEDIA, values, "_id=?", args(mediaId));
    }

    /**
     * Opens and closes the store itself.
     */
    public void selectMediaForUpload(int mediaId, boolean selected) {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0; toMediaRecords reads 1 back as true.
        values.put("upload_selected", selected ? 1 : 0);
        open();
        updateMedia(values, mediaId);
        close();
    }

    /**
     * Opens and closes the store itself.
     */
    public int getSelectedMediaForUploadCount(String claimRef) {
        open();
        // The cursor is counted and closed before the store is closed.
        Cursor cursor = select(TABLE_MEDIA, "claim_ref=? AND upload_selected=1", claimRef);
        int count = cursor.getCount();
        cursor.close();
        close();
        return count;
    }

    /**
     * The claim's media items, bookmarks left out. Opens and closes the store itself.
     */
    public List<Media_Record> getMediaWithoutBookmarks(String claimRef) {
        open();
        // Rows whose is_bookmark is 0 only; toMediaRecords closes the cursor.
        List<Media_Record> records = toMediaRecords(select(TABLE_MEDIA, "claim_ref=? AND is_bookmark=0", claimRef));
        close();
        return records;
    }

    /**
     * The media captured for one questionnaire element. Opens and closes the store itself.
     */
    public List<Media_Record> getMediaRecordsForElement(int elementId) {
        open();
        List<Media_Record> records = toMediaRecords(getMediaForElement(elementId));
        close();
        return records;
    }

    /**
     * Reads each column by name, so the order of columns in the query does not matter. The cursor
     * is consumed and closed here, so callers must not use it afterwards.
     */
    private static List<Media_Record> toMediaRecords(Cursor cursor) {
        List<Media_Record> records = new ArrayList<>();
        // A fresh cursor sits before the first row, so moveToNext visits every row, including the
        // first.
        while (cursor.moveToNext()) {
            Media_Record record = new Media_Record();
            record.setID(cursor.getInt(cursor.getColumnIndex("_id")));
            record.setElementID(cursor.getInt(cursor.getColumnIndex("element_id")));
            record.setFilename(cursor.getString(cursor.getColumnIndex("media_filename")));
            record.setMediaType(cursor.getInt(cursor.getColumnIndex("media_type")));
            record.setTitle(cursor.getString(cursor.getColumnIndex("media_title")));
            record.setDescription(cursor.getString(cursor.getColumnIndex("media_description")));
            // Any value other than 1 reads as false.
            record.setUploadSelected(cursor.getInt(cursor.getColumnIndex("upload_selected")) == 1);
            record.setUploadState(cursor.getInt(cursor.getColumnIndex("upload_state")));
            record.setUploadID(cursor.getString(cursor.getColumnIndex("upload_id")));
            record.setIsMediaBookmark(cursor.getInt(cursor.getColumnIndex("is_bookmark")) == 1);
            records.add(record);
        }
        cursor.close();
        return records;
    }
    //</editor-fold>
}
