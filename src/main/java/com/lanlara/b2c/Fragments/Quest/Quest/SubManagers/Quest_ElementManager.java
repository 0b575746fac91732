/*
 * Holds one questionnaire element's stored fields, filled through setters, together with the views
 * built for it. For a SubSection element, setupAsSubSection has to run before getSubSectionView or
 * saveSubSectionDetails, because both delegate to the manager that setupAsSubSection creates.
 * Status changes from the sub-section instances are forwarded to mValidator when one is set.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.SubManagers;

import android.content.Context;
import android.view.View;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Theme.ThemePack;

/**
 * One questionnaire element: its stored record, the views the generator made for it and, for a
 * SubSection element, the manager of its repeated instances. mValidator is set only for elements
 * whose changes must be checked and saved as they happen.
 */
public class Quest_ElementManager {

    /**
     * May be null. It is read when each change arrives, so a validator assigned after
     * setupAsSubSection still receives later changes.
     */
    public Quest_ViewGenerator.Element_Validator mValidator;

    private int mID;
    private String mQuestID;
    private String mClaimRef;
    private String mDefaultValue;
    private String mElement;
    private String mElementType;
    private String mGroupList;
    private String mInstructions;
    private String mIsRequired;
    private String mMediaOptions;
    private String mFormatType;
    private String mRepeatable;
    private String mSectionID;
    private String mTitle;
    private String mValues;
    private int mStatus;
    private int mReadOnly;
    private int mRepeatedSectID;

    /**
     * Null until the code that builds this element's views stores them here.
     */
    private View mElementView;
    private View mElementValidateLabelView;
    private Quest_ElementSubSectionManager mSubSectionManager;

    /**
     * Builds the instances of the sub-section this element names in its list group. Their status
     * changes reach this element's validator as its own.
     */
    public void setupAsSubSection(Context context, ThemePack themePack, boolean readOnly) {
        mSubSectionManager = new Quest_ElementSubSectionManager();
        // For this element type the list group holds the sub-section name, which is passed for
        // both of the first two name arguments. The element counts as repeatable only when
        // mRepeatable is exactly "true".
        mSubSectionManager.setupSubSection(context, readOnly, mGroupList, mGroupList, mClaimRef, mTitle, mID, mElement, themePack,
                "true".equals(mRepeatable), new Quest_ElementSubSectionManager.SectionCallBack() {
                    @Override
                    public void validationChanged(int element_id, int status) {
                        // Changes that arrive while no validator is set are dropped.
                        if (mValidator != null)
                            mValidator.elementValueChanged(element_id, status);
                    }
                });
    }

    public View getSubSectionView() {
        // Valid only after setupAsSubSection; before that the manager field is still null.
        return mSubSectionManager.getLayout();
    }

    /**
     * Saves every instance through the open connector and returns their 1-based numbers, e.g.
     * "1,2".
     */
    public String saveSubSectionDetails(Db_Connector connector) {
        // Has the same precondition as getSubSectionView.
        return mSubSectionManager.saveSectionDetails(connector);
    }

    public int getID() { return mID; }
    public String getDefaultValue() { return mDefaultValue; }
    public String getElement() { return mElement; }
    public String getElementType() { return mElementType; }
    public String getGroupList() { return mGroupList; }
    public String getIsRequired() { return mIsRequired; }
    public String getMediaOptions() { return mMediaOptions; }
    public String getFormatType() { return mFormatType; }
    public String getSectionID() { return mSectionID; }
    public String getTitle() { return mTitle; }
    public String getValues() { return mValues; }
    public int getStatus() { return mStatus; }
    public int getReadOnly() { return mReadOnly; }
    public View getElementView() { return mElementView; }
    public View getElementValidateLabelView() { return mElementValidateLabelView; }

    public void setID(int id) { mID = id; }
    public void setQuestID(String questID) { mQuestID = questID; }
    public void setClaimRef(String claimRef) { mClaimRef = claimRef; }
    public void setDefaultValue(String defaultValue) { mDefaultValue = defaultValue; }
    public void setElement(String element) { mElement = element; }
    public void setElementType(String elementType) { mElementType = elementType; }
    public void setGroupList(String groupList) { mGroupList = groupList; }
    public void setInstructions(String instructions) { mInstructions = instructions; }
    public void setIsRequired(String isRequired) { mIsRequired = isRequired; }
    public void setMediaOptions(String mediaOptions) { mMediaOptions = mediaOptions; }
    public void setFormatType(String formatType) { mFormatType = formatType; }
    public void setRepeatable(String repeatable) { mRepeatable = repeatable; }
    public void setSectionID(String sectionID) { mSectionID = sectionID; }
    public void setTitle(String title) { mTitle = title; }
    public void setValues(String values) { mValues = values; }
    public void setStatus(int status) { mStatus = status; }
    public void setReadOnly(int readOnly) { mReadOnly = readOnly; }
    public void setRepeatedSectID(int repeatedSectID) { mRepeatedSectID = repeatedSectID; }
    public void setElementView(View elementView) { mElementView = elementView; }
    public void setElementValidateLabelView(View labelView) { mElementValidateLabelView = labelView; }
}
