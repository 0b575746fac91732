/*
 * Loads one questionnaire section and its elements for a claim from the database, builds a
 * vertical layout holding one view per element, and keeps stored element values, element statuses
 * and the section status in step with what the user enters. setupSectionElements must run first:
 * it fills quest_elements from the section and element rows, then generateSectionViews adds the
 * views and attaches a validator to each required element. Each validator call writes the changed
 * element's row, then sets section_status to 1 or 2 from the required-elements query and reports
 * that status through SectionCallBack. saveSectionDetails copies current widget contents back into
 * the element rows, and playSequence consumes the section's one-shot avatar stage flag.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.SubManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.CheckBoxList;
import com.lanlara.b2c.Widgets.RadioList.RadioList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Each instance handles one section for one claim, and setupSectionElements fills all of its
 * state. A new Db_Connector is built from mContext for each later database write, because the
 * connector passed to setup is not kept.
 */
public class Quest_SectionManager {

    /**
     * Root vertical layout created in setupSectionElements and returned by getLayout; it is null
     * until setup has run.
     */
    private LinearLayout mDetailsView;
    private Context mContext;
    private String mAvatarMP3Filename;
    private String mAvatarSequenceFilename;
    public int mAvatarSequenceID;
    private ThemePack mThemePack;
    /**
     * True only when the stored avatar_stage was 0 at setup; playSequence clears it after writing
     * stage 1.
     */
    private boolean bPlaySectionSequence;
    private float mScale;
    /**
     * Preview flag: it makes every element view read-only and makes playSequence return false
     * without touching the database.
     */
    private boolean mReadOnly;
    /**
     * Numeric _id of the section row, used as the key for section updates, while mSectionStringID
     * is the key for section and element queries.
     */
    private int mSectionID;
    /**
     * Holds the elements in the order the element cursor returned them, which is also the order
     * their views are added; the validators search it by element ID.
     */
    private ArrayList<Quest_ElementManager> quest_elements = new ArrayList<>();
    private SectionCallBack mSectionCallBack;
    /**
     * Passed to every section, element and subsection query so that only rows for this claim are
     * read.
     */
    public String mClaimRef;
    private String mSectionStringID;


    /**
     * Returns 0 if the section row was not found, because the field then keeps its int default.
     */
    public int getSectionID() {
        return mSectionID;
    }

    /**
     * Reads the section row, then its element rows, into fields and managers, closes the
     * connector, and only then builds the views. If no section row matches, no elements are loaded
     * and an empty layout with only padding and background is still created.
     */
    public void setupSectionElements(Context context, boolean bIsPreview, String sectionStringID, Db_Connector connector, ThemePack themePack, SectionCallBack callback, String claimRef) {

        mClaimRef = claimRef;
        mReadOnly = bIsPreview;
        mSectionStringID = sectionStringID;
        bPlaySectionSequence = false;
        mContext = context;
        mThemePack = themePack;
        mScale = mThemePack.mScale;
        mAvatarSequenceID = -1;
        mSectionCallBack = callback;

        // The connector is closed again before view generation, and generateSectionViews reopens
        // it around each element view it builds.
        connector.open();

        Cursor cur_section = connector.getQuest_Section(sectionStringID, mClaimRef);

        // Get Section data first
        if (cur_section.moveToFirst()) {

            // The filenames and _id come only from the first row, so any further matching section
            // rows are ignored.
            mAvatarMP3Filename = cur_section.getString(cur_section.getColumnIndex("avatar_mp_fn"));
            mAvatarSequenceFilename = cur_section.getString(cur_section.getColumnIndex("avatar_seq_fn"));
            mSectionID = cur_section.getInt(cur_section.getColumnIndex("_id"));
            // Only a stored stage of exactly 0 arms the sequence; any other value leaves
            // bPlaySectionSequence false.
            if (cur_section.getInt(cur_section.getColumnIndex("avatar_stage")) == 0)
                bPlaySectionSequence = true;

            // Get Section elements second
            Cursor cur = connector.getQuest_ElementsForSection(sectionStringID, mClaimRef);

            // The element query runs only when the section row exists, so an empty or missing
            // section yields an empty quest_elements list.
            if (cur.moveToFirst()) {
                do {
                    // Each element row becomes one manager. _id, element_status and
                    // element_readonly are read as ints and every other column as a string, with
                    // no conversion, so an "element_is_required" value must be exactly "true" to
                    // count later.
                    Quest_ElementManager element = new Quest_ElementManager();

                    element.setID(cur.getInt(cur.getColumnIndex("_id")));
                    element.setQuestID(cur.getString(cur.getColumnIndex("element_quest_id")));
                    element.setClaimRef(cur.getString(cur.getColumnIndex("claim_ref")));
                    element.setDefaultValue(cur.getString(cur.getColumnIndex("element_default_value")));
                    element.setElement(cur.getString(cur.getColumnIndex("element")));
                    element.setElementType(cur.getString(cur.getColumnIndex("element_type")));
                    element.setGroupList(cur.getString(cur.getColumnIndex("element_list_group")));
                    element.setInstructions(cur.getString(cur.getColumnIndex("element_instructions")));
                    element.setIsRequired(cur.getString(cur.getColumnIndex("element_is_required")));
                    element.setMediaOptions(cur.getString(cur.getColumnIndex("element_media_options")));
                    element.setFormatType(cur.getString(cur.getColumnIndex("element_format_type")));
                    element.setRepeatable(cur.getString(cur.getColumnIndex("element_repeatable")));
                    element.setSectionID(cur.getString(cur.getColumnIndex("element_section")));
                    element.setTitle(cur.getString(cur.getColumnIndex("element_title")));
                    element.setValues(cur.getString(cur.getColumnIndex("element_values")));
                    element.setStatus(cur.getInt(cur.getColumnIndex("element_status")));
                    element.setReadOnly(cur.getInt(cur.getColumnIndex("element_readonly")));

                    // Appending keeps the order of the database rows, and generateSectionViews
                    // adds the views in this same order.
                    quest_elements.add(element);

                } while (cur.moveToNext());
            }
            // The element cursor is closed before the section cursor, and both are closed before
            // the connector.
            cur.close();
        }
        cur_section.close();
        connector.close();

        // Create the view containing all elements
        mDetailsView = new LinearLayout(mContext);
        // Only top padding is set, which spaces the first element from whatever sits above the
        // section.
        mDetailsView.setPadding(0, mThemePack.mElementMargin, 0, 0);
        mDetailsView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        mDetailsView.setOrientation(LinearLayout.VERTICAL);
        // mReadOnly is passed as the preview flag, so a preview section locks every element
        // whatever its own readonly column says.
        generateSectionViews(mDetailsView, connector, mReadOnly);
    }

    /**
     * Returns true at most once per setup: the first call after a stage-0 load writes avatar_stage
     * 1 to the section row and clears the flag, and later calls return false. In preview mode the
     * stored stage is never advanced.
     */
    public boolean playSequence() {
        if(mReadOnly)
            return false;

        if(bPlaySectionSequence){
            // A fresh connector is built here because the manager keeps no reference to the
            // connector given to setup.
            Db_Connector db = new Db_Connector(mContext);
            db.open();
            ContentValues sectionValues = new ContentValues();
            sectionValues.put("avatar_stage", 1);
            db.updateQuest_Section(sectionValues, mSectionID);
            db.close();

            bPlaySectionSequence = false;
            return true;
        }
        return false;
    }

    /**
     * Clears the layout and rebuilds it from quest_elements. A required element, or any
     * SubSection, gets a validator that persists value changes and recomputes the section status.
     * The view for each element is built with the connector opened just for that element.
     */
    private void generateSectionViews(LinearLayout view, final Db_Connector connector, boolean isPreview){

        view.removeAllViews();
        view.setBackgroundColor(mThemePack.mBackgroundWhite);

        for(final Quest_ElementManager element : quest_elements){

            // Only the exact string "true" makes an element required; null, empty or any other
            // value leaves it without a validator.
            String isRequired = element.getIsRequired();

            // Sub sections are always validated
            if(element.getElementType().equals("SubSection")){
                // This comparison is case-sensitive, so only an element type of exactly
                // "SubSection" is forced to be required.
                isRequired = "true";
            }

            // A locked (preview) section shows every element read-only.
            boolean bReadOnly = isPreview || element.getReadOnly() == 1;

            // Validation callback used by the generator when user changes the elements value
            if( isRequired != null && isRequired.length() > 0 && isRequired.equals("true")) {
                // The anonymous validator captures quest_elements, mContext, mSectionStringID,
                // mClaimRef and mSectionID, so it acts on this manager's current state whenever
                // the generator calls it. The String overload handles elements that report a
                // value, and the int overload handles elements that report a status.
                element.mValidator = new Quest_ViewGenerator.Element_Validator() {

                    // Finds the element by linear search on ID; an ID that matches no element does
                    // nothing at all. For a match, it opens a connector, stores the value and
                    // status for the element type, recomputes the section status, and returns
                    // after the first match.
                    @Override
                    public void elementValueChanged(int elementID, String elementValue) {
                        for(Quest_ElementManager innerElement : quest_elements){

                            if(innerElement.getID() == elementID){
                                // Open DB
                                Db_Connector innerDB = new Db_Connector(mContext);
                                innerDB.open();

                                ContentValues elemValues = new ContentValues();

                                // The type is upper-cased, so "TextBox" and "TEXTBOX" both match.
                                // A type with no case here writes nothing for the element but
                                // still recomputes the section status below.
                                switch (innerElement.getElementType().toUpperCase()){
                                    case "TEXTBOX":
                                        // Null and empty values count as unmet: the value is
                                        // stored as "", the status as 1, and the validation label
                                        // is shown at alpha 1. Any non-empty text is stored with
                                        // status 2 and the label is hidden.
                                        if(elementValue != null && elementValue.length() > 0) {
                                            elemValues.put("element_values", elementValue);
                                            elemValues.put("element_status", 2);
                                            innerElement.getElementValidateLabelView().setAlpha(0.0f);
                                        }
                                        else{
                                            elemValues.put("element_values", "");
                                            elemValues.put("element_status", 1);
                                            innerElement.getElementValidateLabelView().setAlpha(1.0f);
                                        }
                                        // Update DB
                                        innerDB.updateQuest_Element(elemValues, innerElement.getID());

                                        break;
                                    case "TEXTAREA":
                                        if(elementValue != null && elementValue.length() > 0) {
                                            elemValues.put("element_values", elementValue);
                                            elemValues.put("element_status", 2);
                                            innerElement.getElementValidateLabelView().setAlpha(0.0f);
                                        }
                                        else{
                                            elemValues.put("element_values", "");
                                            elemValues.put("element_status", 1);
                                            innerElement.getElementValidateLabelView().setAlpha(1.0f);
                                        }
                                        // Update DB
                                        innerDB.updateQuest_Element(elemValues, innerElement.getID());

                                        break;
                                    case "CHECKBOX":
                                        // Only the exact value "1" counts as checked; "0" or any
                                        // other string stores "" with status 1 and shows the
                                        // label.
                                        if(elementValue != null && elementValue.length() > 0 && elementValue.equals("1")) {
                                            elemValues.put("element_values", elementValue);
                                            elemValues.put("element_status", 2);

                                            innerElement.getElementValidateLabelView().setAlpha(0.0f);
                                        }
                                        else{
                                            elemValues.put("element_values", "");
                                            elemValues.put("element_status", 1);
                                            innerElement.getElementValidateLabelView().setAlpha(1.0f);
                                        }
                                        // Update DB
                                        innerDB.updateQuest_Element(elemValues, innerElement.getID());

                                        break;
                                    // Both list types are ignored by the value overload and are
                                    // updated only through the int status overload.
                                    case "CHECKBOXLIST":
                                        break;
                                    case "RADIOBUTTONLIST":
                                        break;
                                    case "DROPDOWNLIST":
                                        // An empty value or "0" counts as no selection, so "0" is
                                        // stored as "" with status 1, while a value such as "3" is
                                        // stored as given with status 2.
                                        if(elementValue != null && elementValue.length() > 0 && !elementValue.equals("0")) {
                                            elemValues.put("element_values", elementValue);
                                            elemValues.put("element_status", 2);

                                            innerElement.getElementValidateLabelView().setAlpha(0.0f);
                                        }
                                        else{
                                            elemValues.put("element_values", "");
                                            elemValues.put("element_status", 1);
                                            innerElement.getElementValidateLabelView().setAlpha(1.0f);
                                        }
                                        // Update DB
                                        innerDB.updateQuest_Element(elemValues, innerElement.getID());

                                        break;
                                    case "DATE":
                                        if(elementValue != null && elementValue.length() > 0) {
                                            elemValues.put("element_values", elementValue);
                                            elemValues.put("element_status", 2);
                                            innerElement.getElementValidateLabelView().setAlpha(0.0f);
                                        }
                                        else{
                                            elemValues.put("element_values", "");
                                            elemValues.put("element_status", 1);
                                            innerElement.getElementValidateLabelView().setAlpha(1.0f);
                                        }
                                        // Update DB
                                        innerDB.updateQuest_Element(elemValues, innerElement.getID());

                                        break;
                                    case "TIME":
                                        if(elementValue != null && elementValue.length() > 0) {
                                            elemValues.put("element_values", elementValue);
                                            elemValues.put("element_status", 2);
                                            innerElement.getElementValidateLabelView().setAlpha(0.0f);
                                        }
                                        else{
                                            elemValues.put("element_values", "");
                                            elemValues.put("element_status", 1);
                                            innerElement.getElementValidateLabelView().setAlpha(1.0f);
                                        }
                                        // Update DB
                                        innerDB.updateQuest_Element(elemValues, innerElement.getID());

                                        break;
                                    // The value is taken from the media rows and not from
                                    // elementValue. For example, two attached items store
                                    // element_values 2 with status 2. No rows store "" with status
                                    // 1 if the element is required, and status 2 if it is not.
                                    case "MEDIA": {
                                        String elementIsRequired = innerElement.getIsRequired();

                                        Cursor cur = innerDB.getMediaForElement(innerElement.getID());
                                        if(cur.moveToFirst()){
                                            if(cur.getCount() >= 1) {
                                                elemValues.put("element_values", cur.getCount());
                                                elemValues.put("element_status", 2);
                                            }
                                        }
                                        else {
                                            if(elementIsRequired.equals("true")) {
                                                elemValues.put("element_values", "");
                                                elemValues.put("element_status", 1);
                                            }
                                            else {
                                                elemValues.put("element_values", "");
                                                elemValues.put("element_status", 2);
                                            }
                                        }
                                        cur.close();
                                        break;
                                    }
                                }

                                // MEDIA puts its values without writing them inside the case, so
                                // this write is what persists them; types that put nothing skip
                                // the update.
                                if(elemValues.size() > 0)
                                    innerDB.updateQuest_Element(elemValues, innerElement.getID());

                                // The element columns are cleared so that the section update below
                                // carries only section_status.
                                elemValues.clear();

                                // Check to see if page status needs to be updated
                                Cursor cur = innerDB.getQuest_ElementsRequiredForSection(mSectionStringID, mClaimRef);

                                // Any row from the required-elements query sets the section to
                                // status 1, and an empty result sets status 2. The callback is
                                // called on every change, even when the status is the same as
                                // before.
                                if(cur.moveToFirst()){
                                    elemValues.put("section_status", 1);
                                    innerDB.updateQuest_Section(elemValues, mSectionID);
                                    mSectionCallBack.validationChanged(mSectionID, 1);
                                }
                                else{
                                    elemValues.put("section_status", 2);
                                    innerDB.updateQuest_Section(elemValues, mSectionID);
                                    mSectionCallBack.validationChanged(mSectionID, 2);
                                }
                                cur.close();
                                innerDB.close();



                                return;
                            }
                        }
                    }

                    // Status overload, where elementStatus above 0 means satisfied and 0 means
                    // unsatisfied. List types write only when the cached status changes, so with a
                    // cached status of 1, a call with 3 writes status 2 once, and a repeat call
                    // with 3 writes nothing. Negative values leave list elements untouched.
                    @Override
                    public void elementValueChanged(int elementID, int elementStatus) {
                        for (Quest_ElementManager innerElement : quest_elements) {
                            if (innerElement.getID() == elementID) {
                                // Open DB
                                Db_Connector innerDB = new Db_Connector(mContext);
                                innerDB.open();

                                ContentValues elemValues = new ContentValues();

                                switch (innerElement.getElementType().toUpperCase()) {
                                    case "TEXTBOX":
                                        break;
                                    case "TEXTAREA":
                                        break;
                                    case "CHECKBOX":
                                        break;
                                    case "CHECKBOXLIST":
                                        // setStatus updates the in-memory copy along with the row,
                                        // and that copy is what blocks repeated writes for the
                                        // same transition.
                                        if (elementStatus > 0 && innerElement.getStatus() != 2) {
                                            innerElement.setStatus(2);
                                            elemValues.put("element_status", 2);
                                            innerElement.getElementValidateLabelView().setAlpha(0.0f);
                                            // Update DB
                                            innerDB.updateQuest_Element(elemValues, innerElement.getID());
                                        } else if (elementStatus == 0 && innerElement.getStatus() != 1) {
                                            innerElement.setStatus(1);
                                            elemValues.put("element_status", 1);
                                            innerElement.getElementValidateLabelView().setAlpha(1.0f);
                                            // Update DB
                                            innerDB.updateQuest_Element(elemValues, innerElement.getID());
                                        }
                                        break;
                                    case "RADIOBUTTONLIST":
                                        if (elementStatus > 0 && innerElement.getStatus() != 2) {
                                            innerElement.setStatus(2);
                                            elemValues.put("element_status", 2);
                                            innerElement.getElementValidateLabelView().setAlpha(0.0f);
                                            // Update DB
                                            innerDB.updateQuest_Element(elemValues, innerElement.getID());
                                        } else if (elementStatus == 0 && innerElement.getStatus() != 1) {
                                            innerElement.setStatus(1);
                                            elemValues.put("element_status", 1);
                                            innerElement.getElementValidateLabelView().setAlpha(1.0f);
                                            // Update DB
                                            innerDB.updateQuest_Element(elemValues, innerElement.getID());
                                        }
                                        break;
                                    case "DROPDOWNLIST":
                                        break;
                                    case "DATE":
                                        break;
                                    case "TIME":
                                        break;
                                    // A required subsection with no repeated subsection rows for
                                    // this claim is forced to status 1 whatever status was
                                    // reported. Otherwise the reported elementStatus is stored
                                    // unchanged, which may be any integer.
                                    case "SUBSECTION": {
                                        String elementIsRequired = innerElement.getIsRequired();

                                        if(elementIsRequired != null && elementIsRequired.length() > 0 && elementIsRequired.equals("true")){

                                            Cursor cur = innerDB.getQuest_RepeatedSubSections(innerElement.getID(), mClaimRef);
                                            if(cur.moveToFirst()){
                                                elemValues.put("element_status", elementStatus);
                                                innerDB.updateQuest_Element(elemValues, innerElement.getID());
                                            }
                                            else{
                                                elemValues.put("element_status", 1);
                                                innerDB.updateQuest_Element(elemValues, innerElement.getID());
                                            }
                                            cur.close();
                                        }
                                        else {
                                            elemValues.put("element_status", elementStatus);
                                            // Update DB
                                            innerDB.updateQuest_Element(elemValues, innerElement.getID());
                                        }

                                        break;
                                    }
                                    // Same counting as the value overload, except that an empty
                                    // media list stores integer 0 instead of "". The row is
                                    // written inside the case, and then saveSectionDetails copies
                                    // every element's widget contents through its own connector
                                    // while innerDB is still open.
                                    case "MEDIA": {
                                        String elementIsRequired = innerElement.getIsRequired();

                                        Cursor cur = innerDB.getMediaForElement(innerElement.getID());
                                        if(cur.moveToFirst()){
                                            if(cur.getCount() >= 1) {
                                                elemValues.put("element_values", cur.getCount());
                                                elemValues.put("element_status", 2);
                                            }
                                        }
                                        else {
                                            if(elementIsRequired.equals("true")) {
                                                elemValues.put("element_values", 0);
                                                elemValues.put("element_status", 1);
                                            }
                                            else {
                                                elemValues.put("element_values", 0);
                                                elemValues.put("element_status", 2);
                                            }
                                        }
                                        cur.close();
                                        // Update DB
                                        innerDB.updateQuest_Element(elemValues, innerElement.getID());
                                        saveSectionDetails();
                                        break;
                                    }
                                }

                                // The clear is needed here because the MEDIA and SUBSECTION
                                // branches leave element columns in elemValues before the section
                                // status update reuses it.
                                elemValues.clear();

                                // Check to see if page status needs to be updated
                                Cursor cur = innerDB.getQuest_ElementsRequiredForSection(mSectionStringID, mClaimRef);

                                if (cur.moveToFirst()) {
                                    elemValues.put("section_status", 1);
                                    innerDB.updateQuest_Section(elemValues, mSectionID);
                                    mSectionCallBack.validationChanged(mSectionID, 1);
                                } else {
                                    elemValues.put("section_status", 2);
                                    innerDB.updateQuest_Section(elemValues, mSectionID);
                                    mSectionCallBack.validationChanged(mSectionID, 2);
                                }
                                cur.close();
                                innerDB.close();

                                return;
                            }
                        }
                    }
                };
            }
            // Subsections build their own view and receive only the preview flag, so an element's
            // own readonly column does not lock a subsection. Every other element is built by
            // Quest_ViewGenerator with bReadOnly, which combines the preview flag with the
            // element's readonly column.
            if(element.getElementType().equals("SubSection")){
                element.setupAsSubSection(mContext, mThemePack, isPreview);
                view.addView(element.getSubSectionView());
            }
            else {
                // Opened and closed around each element so that the generator can query items for
                // that element's view.
                connector.open();
                view.addView(Quest_ViewGenerator.generateElementView(mContext, element, mThemePack, connector, mClaimRef, bReadOnly));
                connector.close();
            }
        }
    }

    /**
     * Returns null if setupSectionElements has not been called.
     */
    public LinearLayout getLayout(){
        return mDetailsView;
    }

    public void transitionIn(){

    }

    /**
     * Value of avatar_seq_fn from the section row; it is null when no section row was found.
     */
    public String getAvatarSequenceFilename(){
        return mAvatarSequenceFilename;
    }

    /**
     * Reads every element's widget and writes one element update per element through a single
     * connector. The switch matches type names case-sensitively, unlike the upper-cased validator
     * switch, so an element typed "TEXTBOX" is skipped here. Skipped types, unselected radio lists
     * and empty date or time views leave the stored value untouched.
     */
    public void saveSectionDetails() {
        // Create DB connection
        Db_Connector innerDB = new Db_Connector(mContext);
        innerDB.open();

        ContentValues elemValues = new ContentValues();

        for (Quest_ElementManager innerElement : quest_elements) {
            switch (innerElement.getElementType()) {
                case "TextBox":
                    EditText txtBox = (EditText) innerElement.getElementView();
                    elemValues.put("element_values", txtBox.getText().toString());
                    break;
                case "TextArea":
                    EditText txtArea = (EditText) innerElement.getElementView();
                    elemValues.put("element_values", txtArea.getText().toString());
                    break;
                case "Checkbox":
                    CheckBox chkBox = (CheckBox) innerElement.getElementView();
                    // Checked is stored as "1" and unchecked as "0", which matches the validator's
                    // test for exactly "1".
                    elemValues.put("element_values", chkBox.isChecked() ? "1" : "0");
                    break;
                case "CheckBoxList":
                    CheckBoxList chkList = (CheckBoxList) innerElement.getElementView();
                    elemValues.put("element_values", chkList.getSelectedKeys());
                    break;
                case "RadioButtonList":
                    RadioList radList = (RadioList) innerElement.getElementView();
                    // A null key means no radio button is selected, and the stored value is then
                    // not overwritten.
                    String selKey = radList.getSelectedRadioKey();
                    if (selKey != null)
                        elemValues.put("element_values", selKey);
                    break;
                case "DropDownList": {
                    Spinner dropList = (Spinner) innerElement.getElementView();
                    // The spinner's items are cursor rows, so the selected item is read through
                    // its item_key column.
                    Cursor cur = (Cursor) dropList.getSelectedItem();
                    String key = cur.getString(cur.getColumnIndex("item_key"));
                    elemValues.put("element_values", key);
                    break;
                }
                case "Date":
                    TextView dateView = (TextView) innerElement.getElementView();

                    // length() is the length of the view's text, so a date view with no text keeps
                    // whatever value is already stored.
                    if (dateView != null && dateView.length() > 0) {
                        elemValues.put("element_values", dateView.getText().toString());
                    }
                    break;
                case "Time":
                    TextView timeView = (TextView) innerElement.getElementView();

                    if (timeView != null && timeView.length() > 0)
                        elemValues.put("element_values", timeView.getText().toString());
                    break;
                case "SubSection":

                    // The subsection saves its own details through the shared innerDB, and the
                    // value it returns becomes this element's element_values.
                    elemValues.put("element_values", innerElement.saveSubSectionDetails(innerDB));

                    break;

                case "Media": {
                    String isRequired = innerElement.getIsRequired();

                    Cursor cur = innerDB.getMediaForElement(innerElement.getID());
                    if(cur.moveToFirst()){
                        if(cur.getCount() >= 1) {
                            elemValues.put("element_values", cur.getCount());
                            elemValues.put("element_status", 2);
                        }
                    }
                    else {
                        // "true".equals is null-safe here, so a missing required flag counts as
                        // not required and stores status 2.
                        if("true".equals(isRequired)) {
                            elemValues.put("element_values", "");
                            elemValues.put("element_status", 1);
                        }
                        else {
                            elemValues.put("element_values", "");
                            elemValues.put("element_status", 2);
                        }
                    }
                    cur.close();
                    break;
                }
            }

            // Elements that put nothing, such as a skipped type or an empty date, cause no
            // database write.
            if(elemValues.size() > 0)
                innerDB.updateQuest_Element(elemValues, innerElement.getID());

            // Cleared on every iteration so that one element's columns never carry over into the
            // next element's update.
            elemValues.clear();
        }

        innerDB.close();
    }


    /**
     * Calendar.getInstance starts at the current moment, and set(year, month, day) changes only
     * the date fields, so the result keeps the current hour, minute, second and millisecond.
     * DatePicker months are zero-based like Calendar months, so the month is passed through
     * without adjustment.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker){
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Receives the section's numeric _id with status 1 when the required-elements query returns
     * rows, and 2 when it returns none.
     */
    public interface SectionCallBack{
        void validationChanged(int sectionID, int sectionStatus);
    }

}
