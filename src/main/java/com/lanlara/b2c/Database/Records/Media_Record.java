/*
 * Holds one media item as plain fields, each with its own getter and setter. No validation or
 * conversion happens, so a getter returns exactly what the last matching setter stored. A field
 * never set keeps the Java default: 0 for the ints, false for the booleans and null for the
 * strings and the bookmark list. Nothing here reads or writes a database; the record only carries
 * values between the code that fills it and the code that reads it.
 */
package com.lanlara.b2c.Database.Records;

import java.util.ArrayList;

public class Media_Record
{
    private int             mID;
    private int             mQuestID;
    private int             mElementID;
    private String          mTitle;
    private int             mMediaType;
    private String          mUploadID;
    private int             mParentID;
    private int             mParentType;
    private String          mDescription;
    private String          mBookmarkParentGUID;
    private int             mUploadState;
    private String          mFilename;
    private boolean         mUploadSelected;
    /**
     * Set only through setIsMediaBookmark; it is kept separately and is not derived from whether
     * mBookmarkParentGUID or mBookmarks hold a value.
     */
    private boolean         mIsMediaBookmark;
    /**
     * Nested records of this same type, so a record can carry a list of other records; it stays
     * null until setBookmarks is called.
     */
    private ArrayList<Media_Record> mBookmarks;

    public int getID()
    {
        return mID;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public int getMediaType()
    {
        return mMediaType;
    }

    public String getUploadID()
    {
        return mUploadID;
    }

    public int getParentID()
    {
        return mParentID;
    }

    public int getParentType()
    {
        return mParentType;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getBookmarkParentGUID()
    {
        return mBookmarkParentGUID;
    }

    public int getUploadState()
    {
        return mUploadState;
    }

    public String getFilename()
    {
        return mFilename;
    }

    public boolean getUploadSelected()
    {
        return mUploadSelected;
    }

    public boolean getIsMediaBookmark()
    {
        return mIsMediaBookmark;
    }

    public int getQuestID()
    {
        return mQuestID;
    }

    /**
     * Returns the stored list object itself, so any change a caller makes to it is seen by this
     * record and by every other holder of that list.
     */
    public ArrayList<Media_Record> getBookmarks()
    {
        return mBookmarks;
    }

    public void setID(int id)
    {
        mID = id;
    }

    public void setElementID(int id)
    {
        mElementID = id;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public void setMediaType(int mediaType)
    {
        mMediaType = mediaType;
    }

    public void setUploadID(String uploadID)
    {
        mUploadID = uploadID;
    }

    public void setParentID(int parentID)
    {
        mParentID = parentID;
    }

    public void setParentType(int parentType)
    {
        mParentType = parentType;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public void setBookmarkParentGUID(String bookmarkParentGUID)
    {
        mBookmarkParentGUID = bookmarkParentGUID;
    }

    public void setUploadState(int state)
    {
        mUploadState = state;
    }

    public void setFilename(String filename)
    {
        mFilename = filename;
    }

    public void setUploadSelected(boolean selected)
    {
        mUploadSelected = selected;
    }

    public void setIsMediaBookmark(boolean isMediaBookmark)
    {
        mIsMediaBookmark = isMediaBookmark;
    }

    public void setQuestID(int id)
    {
        mQuestID = id;
    }

    /**
     * Keeps the reference passed in rather than a copy; passing null clears the list so that
     * getBookmarks returns null again.
     */
    public void setBookmarks(ArrayList<Media_Record> bookmarkMedia)
    {
        mBookmarks = bookmarkMedia;
    }
}
