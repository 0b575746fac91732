/*
 * Builds and keeps the form view for one questionnaire sub-section that hangs under a parent
 * element and a claim reference, backed by Db_Connector tables. setupSubSection loads the template
 * elements, restores stored repeated instances as SubSectionRepeater objects (or creates the first
 * one), stacks their layouts in one vertical container and sets the parent element's status; it
 * must run before getLayout, the add view or saveSectionDetails. In repeatable, editable
 * sub-sections, a tap on the add view copies the template into a new stored instance, and holding
 * an instance's remove label deletes its rows and media files. Validators on required elements
 * write each element's status (2 when a usable value is present, 1 when not) and then recompute
 * the parent's status, reported through SectionCallBack. The shared connector is closed after
 * setup and reopened around each later add or remove.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.SubManagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Quest_ViewGenerator;
import com.lanlara.b2c.Helpers.Helper_File_IO;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.CheckBoxList;
import com.lanlara.b2c.Widgets.RadioList.RadioList;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Owns one sub-section's container view, its template elements and its list of repeated instances.
 * The list order is the on-screen order, and in repeatable sub-sections each instance's index is
 * kept equal to its list position after every removal.
 */
public class Quest_ElementSubSectionManager
{
    /**
     * Vertical container handed out by getLayout. It holds one layout per instance in list order,
     * followed by the add view when the sub-section is repeatable and editable.
     */
    private LinearLayout mDetailsView;
    private String mSubSectionTitle;
    /**
     * Element definitions loaded once in setupSubSection. They act only as the master that each
     * new instance copies; every path that builds an instance from them passes isFromMaster true,
     * so these objects are never shown or stored as instance rows themselves.
     */
    private ArrayList<Quest_ElementManager> quest_template_elements = new ArrayList<>();
    /**
     * Live instances in display order. The remove callbacks look entries up by index, so
     * reAlignRepeaterIndex must run after every removal to keep each instance's index equal to its
     * position.
     */
    private ArrayList<SubSectionRepeater> quest_repeated_subsections = new ArrayList<>();
    /**
     * Single connector created in setupSubSection. It is closed at the end of setup, so the add
     * and remove paths open it first and close it again when done.
     */
    private Db_Connector dbConnector;
    private String mClaimRef;
    /**
     * ID of the parent element. It is stored as element_id on each repeated-section row and as
     * parent_element_id on each instance element row, and it is the row whose element_status
     * carries the validation result for the whole sub-section.
     */
    private int mElementGenID;
    private SectionCallBack mCallback;
    private ThemePack mThemePack;
    private int mElementMargin;
    /**
     * Fixed at setup. It decides which SubSectionRepeater constructor is used and whether the add
     * view exists, so one manager only ever holds one kind of repeater: removable ones when true,
     * header-only ones when false.
     */
    private boolean mRepeatable;
    private Context mContext;
    private String mParentElement;
    /**
     * Manager-wide read-only flag; it hides the add view and the remove labels and is passed to
     * element views of removable instances.
     */
    private boolean mReadOnly;
    private Animation mAnimSubSectionEnter;
    /**
     * The section value read from the sub-section row or the template-section row.
     * insertRepeatedSection copies it into every new repeated-section row; it stays null if
     * neither lookup found a row.
     */
    private String mSubSectionSection;
    /**
     * Set at the end of setupSubSection when the parent has required elements. The remove
     * callbacks recompute the parent's status only when it is true.
     */
    private boolean mRequiresValidation;

    /**
     * Must run once before anything else on this object. In order it loads the template elements,
     * builds the container, restores stored instances or creates the first one, adds the add view,
     * then sets mRequiresValidation and the parent's status. Every cursor it opens is closed
     * before the connector is closed at the end. sect is only used as the fallback key when
     * subsect has no row.
     */
    public void setupSubSection(Context context,boolean readOnly, String sect, String subsect,String claimRef, String subsectTitle, int element_id, String parentElement, ThemePack themePack,boolean repeatable, SectionCallBack callBack)
    {
        // Loaded once and reused for every instance added later; generateNewRepeaterSubSection
        // resets it before each start so it plays from the beginning every time.
        mAnimSubSectionEnter = AnimationUtils.loadAnimation(context, R.anim.quest_subsection_expand);
        mReadOnly = readOnly;
        mSubSectionTitle = subsectTitle;
        mCallback = callBack;
        mClaimRef = claimRef;
        mParentElement = parentElement;
        mElementGenID = element_id;
        mRepeatable = repeatable;
        mContext = context;
        mThemePack = themePack;
        mElementMargin = mThemePack.mElementMargin;

        // The connector stays open for the whole of setup, including the inserts made when the
        // first instance is created from the template.
        dbConnector = new Db_Connector(context);
        dbConnector.open();

        // Sub-section row for this claim. Its numeric _id, not the subsect argument, keys the
        // element lookup below.
        Cursor rsQuest_SubSection = dbConnector.getQuest_SubSection(subsect,mClaimRef);
        if(rsQuest_SubSection.moveToFirst())
        {
            // Kept for insertRepeatedSection, which writes it into each new repeated-section row.
            mSubSectionSection = rsQuest_SubSection.getString(rsQuest_SubSection.getColumnIndex("section"));
            int subsectID = rsQuest_SubSection.getInt(rsQuest_SubSection.getColumnIndex("_id"));
            // Each returned row becomes one Quest_ElementManager in cursor order, which is also
            // the order in which copies are made and their views are added.
            Cursor rsElementsForSubSect = dbConnector.getQuest_ElementsForSubSection(String.valueOf(subsectID),mClaimRef);
            if(rsElementsForSubSect.moveToFirst())
            {
                do
                {
                    // Template rows are read without sect_id, unlike the instance rows further
                    // down, so setRepeatedSectID is not called for these elements.
                    Quest_ElementManager element = new Quest_ElementManager();
                    element.setID(rsElementsForSubSect.getInt(rsElementsForSubSect.getColumnIndex("_id")));
                    element.setQuestID(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_quest_id")));
                    element.setClaimRef(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("claim_ref")));
                    element.setDefaultValue(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_default_value")));
                    element.setElement(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element")));
                    element.setElementType(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_type")));
                    element.setFormatType(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_format_type")));
                    element.setGroupList(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_list_group")));
                    element.setInstructions(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_instructions")));
                    element.setIsRequired(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_is_required")));
                    element.setMediaOptions(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_media_options")));
                    element.setRepeatable(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_repeatable")));
                    element.setSectionID(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_section")));
                    element.setTitle(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_title")));
                    element.setValues(rsElementsForSubSect.getString(rsElementsForSubSect.getColumnIndex("element_values")));
                    // Status and read-only are read as integers; the status is the 1 or 2 that the
                    // validators later rewrite.
                    element.setStatus(rsElementsForSubSect.getInt(rsElementsForSubSect.getColumnIndex("element_status")));
                    element.setReadOnly(rsElementsForSubSect.getInt(rsElementsForSubSect.getColumnIndex("element_readonly")));
                    quest_template_elements.add(element);
                }
                while(rsElementsForSubSect.moveToNext());
            }
            // Closed inside this branch because the cursor only exists when the sub-section row
            // was found.
            rsElementsForSubSect.close();
        }
        else
        {
            // No sub-section record: take the elements from the template section instead
            Cursor rsTemplateSect = dbConnector.getQuest_TemplateSection(sect,mClaimRef);
            // The template-section row only supplies the section value; its elements come from a
            // separate lookup keyed by sect and the claim.
            if(rsTemplateSect.moveToFirst())
            {
                mSubSectionSection = rsTemplateSect.getString(rsTemplateSect.getColumnIndex("section"));
                Cursor rsElements = dbConnector.getQuest_ElementsForTemplate(sect,mClaimRef);
                if(rsElements.moveToFirst())
                {
                    do
                    {
                        Quest_ElementManager element = new Quest_ElementManager();
                        element.setID(rsElements.getInt(rsElements.getColumnIndex("_id")));
                        element.setQuestID(rsElements.getString(rsElements.getColumnIndex("element_quest_id")));
                        element.setClaimRef(rsElements.getString(rsElements.getColumnIndex("claim_ref")));
                        element.setDefaultValue(rsElements.getString(rsElements.getColumnIndex("element_default_value")));
                        element.setElement(rsElements.getString(rsElements.getColumnIndex("element")));
                        element.setElementType(rsElements.getString(rsElements.getColumnIndex("element_type")));
                        element.setFormatType(rsElements.getString(rsElements.getColumnIndex("element_format_type")));
                        element.setGroupList(rsElements.getString(rsElements.getColumnIndex("element_list_group")));
                        element.setInstructions(rsElements.getString(rsElements.getColumnIndex("element_instructions")));
                        element.setIsRequired(rsElements.getString(rsElements.getColumnIndex("element_is_required")));
                        element.setMediaOptions(rsElements.getString(rsElements.getColumnIndex("element_media_options")));
                        element.setRepeatable(rsElements.getString(rsElements.getColumnIndex("element_repeatable")));
                        element.setSectionID(rsElements.getString(rsElements.getColumnIndex("element_section")));
                        element.setTitle(rsElements.getString(rsElements.getColumnIndex("element_title")));
                        element.setValues(rsElements.getString(rsElements.getColumnIndex("element_values")));
                        element.setStatus(rsElements.getInt(rsElements.getColumnIndex("element_status")));
                        element.setReadOnly(rsElements.getInt(rsElements.getColumnIndex("element_readonly")));
                        // Same column mapping as the sub-section path above, so the rest of setup
                        // does not depend on which source filled the template list.
                        quest_template_elements.add(element);
                    }
                    while(rsElements.moveToNext());
                }
                rsElements.close();
            }
            // Closed whether or not the template row was found; rsQuest_SubSection is closed after
            // both branches.
            rsTemplateSect.close();
        }
        rsQuest_SubSection.close();

        // Built before the instances so their layouts can be added to it. Full width and content
        // height let it grow with the number of instances.
        mDetailsView = new LinearLayout(context);
        mDetailsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mDetailsView.setOrientation(LinearLayout.VERTICAL);

        // Stored instances under this parent element and claim. Whether any exist decides between
        // restoring them and creating the first one.
        Cursor repeated_sub_sections = dbConnector.getQuest_RepeatedSubSections(element_id,mClaimRef);
        if(repeated_sub_sections.moveToFirst())
        {
            // Repeatable: each stored instance gets a removable repeater. An instance whose
            // element lookup returns no rows is skipped entirely, so it is neither shown nor
            // counted in the indices.
            if(mRepeatable)
            {
                do
                {
                    // _id of the repeated-section row. It loads this instance's elements and is
                    // the ID the repeater later saves, deletes and inserts against.
                    int repeat_sect_id = repeated_sub_sections.getInt(repeated_sub_sections.getColumnIndex("_id"));

                    // A new list per instance, so each repeater owns its own element objects.
                    Cursor repeated_subsect_records = dbConnector.getQuest_RepeatedSubSectionElements(repeat_sect_id,mClaimRef);
                    ArrayList<Quest_ElementManager> repeated_elements = new ArrayList<>();

                    if(repeated_subsect_records.moveToFirst())
                    {
                        do
                        {
                            Quest_ElementManager element = new Quest_ElementManager();
                            element.setID(repeated_subsect_records.getInt(repeated_subsect_records.getColumnIndex("_id")));
                            element.setQuestID(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_quest_id")));
                            element.setClaimRef(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("claim_ref")));
                            element.setDefaultValue(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_default_value")));
                            element.setElement(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element")));
                            element.setElementType(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_type")));
                            element.setFormatType(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_format_type")));
                            element.setGroupList(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_list_group")));
                            element.setInstructions(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_instructions")));
                            element.setIsRequired(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_is_required")));
                            element.setMediaOptions(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_media_options")));
                            element.setRepeatable(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_repeatable")));
                            element.setSectionID(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_section")));
                            element.setTitle(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_title")));
                            // Instance rows keep their own _id and sect_id, so later updates and
                            // media lookups address this instance's copy and not the template.
                            element.setRepeatedSectID(repeated_subsect_records.getInt(repeated_subsect_records.getColumnIndex("sect_id")));
                            element.setValues(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_values")));
                            element.setStatus(repeated_subsect_records.getInt(repeated_subsect_records.getColumnIndex("element_status")));
                            element.setReadOnly(repeated_subsect_records.getInt(repeated_subsect_records.getColumnIndex("element_readonly")));

                            repeated_elements.add(element);
                        }
                        while(repeated_subsect_records.moveToNext());

                        // index is the list size before the add, which is the position this
                        // repeater is about to take: with two instances already restored the third
                        // gets index 2. false with a null connector means the elements are used as
                        // loaded, with no copying or inserting.
                        quest_repeated_subsections.add(new SubSectionRepeater(repeated_elements,context,repeat_sect_id,quest_repeated_subsections.size(),mSubSectionTitle,new SubSectionRepeaterInterface()
                        {
                            // Called by the instance's hold-to-remove label with its current
                            // index. The existing instance at that index is removed from the
                            // database, from disk media, from the view and from the list, in that
                            // order.
                            @Override
                            public void remove(int index)
                            {
                                // The toast text is read before anything is removed, while index
                                // still points at the instance being deleted.
                                StaticPopups.showToastMessage("REMOVED: "+quest_repeated_subsections.get(index).mSubSectionTitle+ ThemeManager.getStringZeroBasedNumber(index),mContext,mThemePack,Toast.LENGTH_SHORT);

                                // The connector was closed at the end of setup, so each removal
                                // reopens it and closes it again. The instance's media goes too,
                                // as for an instance added since.
                                dbConnector.open();
                                // The repeated-section row goes first; cleanUpBeforeDelete then
                                // deletes each element's media files and records. Both need the
                                // connector just opened.
                                dbConnector.deleteQuest_RepeatedSubSection(quest_repeated_subsections.get(index).getRepeatedSubSectionID(),mClaimRef);
                                quest_repeated_subsections.get(index).cleanUpBeforeDelete(dbConnector);

                                // The view and list entry are taken out while index still refers
                                // to the same repeater; removing the list entry first would make
                                // the get(index) calls hit the following instance.
                                mDetailsView.removeView(quest_repeated_subsections.get(index).getLayout());
                                quest_repeated_subsections.remove(index);

                                // Instances after the removed one shift down by one. Example:
                                // removing index 1 of three turns the old index 2 into index 1,
                                // and its title and remove callback use 1 from then on.
                                reAlignRepeaterIndex();

                                // Same rule as at the end of setup: any row from the query sets
                                // the parent to 1, none sets it to 2, and the callback reports the
                                // same value. Removing an instance can change the result because
                                // its element rows are gone.
                                if(mRequiresValidation)
                                {
                                    Cursor allRecords = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                    ContentValues cv = new ContentValues();
                                    if (allRecords.moveToFirst())
                                    {
                                        cv.put("element_status", 1);
                                        dbConnector.updateQuest_Element(cv, mElementGenID);
                                        mCallback.validationChanged(mElementGenID, 1);
                                    }
                                    else
                                    {
                                        cv.put("element_status", 2);
                                        dbConnector.updateQuest_Element(cv, mElementGenID);
                                        mCallback.validationChanged(mElementGenID, 2);
                                    }
                                    // Cleared so the values object holds nothing once the callback
                                    // returns.
                                    cv.clear();
                                    allRecords.close();
                                }
                                dbConnector.close();
                            }
                        },false,null,readOnly));
                    }
                    repeated_subsect_records.close();
                }
                while(repeated_sub_sections.moveToNext());
            }
            else
            {
                // Not repeatable: stored instances are restored as loaded with the header
                // constructor, which has no remove control. Each gets index 0, and an instance
                // with no element rows still gets a repeater, showing only its header.
                do
                {
                    int repeat_sect_id = repeated_sub_sections.getInt(repeated_sub_sections.getColumnIndex("_id"));

                    Cursor repeated_subsect_records = dbConnector.getQuest_RepeatedSubSectionElements(repeat_sect_id,mClaimRef);
                    ArrayList<Quest_ElementManager> repeated_elements = new ArrayList<>();

                    if(repeated_subsect_records.moveToFirst())
                    {
                        do
                        {
                            Quest_ElementManager element = new Quest_ElementManager();
                            element.setID(repeated_subsect_records.getInt(repeated_subsect_records.getColumnIndex("_id")));
                            element.setQuestID(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_quest_id")));
                            element.setClaimRef(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("claim_ref")));
                            element.setDefaultValue(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_default_value")));
                            element.setElement(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element")));
                            element.setElementType(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_type")));
                            element.setFormatType(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_format_type")));
                            element.setGroupList(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_list_group")));
                            element.setInstructions(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_instructions")));
                            element.setIsRequired(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_is_required")));
                            element.setMediaOptions(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_media_options")));
                            element.setRepeatable(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_repeatable")));
                            element.setSectionID(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_section")));
                            element.setTitle(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_title")));
                            element.setRepeatedSectID(repeated_subsect_records.getInt(repeated_subsect_records.getColumnIndex("sect_id")));
                            element.setValues(repeated_subsect_records.getString(repeated_subsect_records.getColumnIndex("element_values")));
                            element.setStatus(repeated_subsect_records.getInt(repeated_subsect_records.getColumnIndex("element_status")));
                            element.setReadOnly(repeated_subsect_records.getInt(repeated_subsect_records.getColumnIndex("element_readonly")));

                            repeated_elements.add(element);
                        }
                        while(repeated_subsect_records.moveToNext());
                    }
                    repeated_subsect_records.close();

                    // The _id is read again from the outer cursor, which is still on the same row
                    // as repeat_sect_id.
                    quest_repeated_subsections.add(new SubSectionRepeater(repeated_elements,context,repeated_sub_sections.getInt(repeated_sub_sections.getColumnIndex("_id")),0,mSubSectionTitle,false,null,mReadOnly));
                }
                while(repeated_sub_sections.moveToNext());
            }

            // Instance layouts go in before the add view so that view ends up last; new instances
            // are later inserted at its position.
            generateSectionViews(mDetailsView);

            // Read-only sub-sections get no add view, so no instance can be added to them.
            if(mRepeatable && !readOnly)
            {
                View repeatHeader = Quest_ViewGenerator.generateRepeatableView(context,mSubSectionTitle,themePack);
                repeatHeader.setOnClickListener(RepeatOnClickListener);
                mDetailsView.addView(repeatHeader);
            }
        }
        else
        {
            // No stored instance: a non-repeatable sub-section gets one instance right away,
            // created from the template and saved, so its elements show on first display.
            if(!mRepeatable)
            {
                // The repeated-section row must exist first, because its ID becomes sect_id on
                // every element row inserted inside the constructor.
                int repeated_sect_id = insertRepeatedSection(dbConnector,element_id);

                // true with the open connector makes the header constructor copy the template
                // elements and insert their rows, giving each copy its new row ID.
                quest_repeated_subsections.add(new SubSectionRepeater(quest_template_elements,context,repeated_sect_id,0,mSubSectionTitle,true,dbConnector,readOnly));

                generateSectionViews(mDetailsView);
            }
            else
            {
                // Repeatable with no stored instance: nothing is shown until the add view is
                // tapped, and a read-only one shows an empty container.
                if(!mReadOnly)
                {
                    View repeatHeader = Quest_ViewGenerator.generateRepeatableView(context,mSubSectionTitle,themePack);
                    repeatHeader.setOnClickListener(RepeatOnClickListener);
                    mDetailsView.addView(repeatHeader);
                }

            }


        }
        repeated_sub_sections.close();

        // With required elements present, mark the parent element by whether any are still outstanding
        Cursor allRecords = dbConnector.getQuestAll_RepeatedSubSectionElements_Required(mElementGenID,mClaimRef);
        // Example: when the second query returns a row the parent is stored and reported as 1;
        // when it returns nothing, as 2. Without required elements the parent's status is left
        // unchanged and later removals skip the recompute.
        ContentValues cv = new ContentValues();
        if(allRecords.moveToFirst())
        {
            Cursor notValid = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID,mClaimRef);
            if(notValid.moveToFirst())
            {
                cv.put("element_status",1);
                dbConnector.updateQuest_Element(cv,mElementGenID);
                mCallback.validationChanged(mElementGenID,1);
            }
            else
            {
                cv.put("element_status",2);
                dbConnector.updateQuest_Element(cv,mElementGenID);
                mCallback.validationChanged(mElementGenID, 2);
            }
            notValid.close();
            // Cleared before the flag is set; the same object is not used again in setup.
            cv.clear();
            // Remembered for the remove callbacks, which run after this connector has been closed.
            mRequiresValidation = true;
        }
        else
        {
            mRequiresValidation = false;
        }
        allRecords.close();

        // Closed here; generateNewRepeaterSubSection and the remove callbacks open and close it
        // around their own work.
        dbConnector.close();
    }

    /**
     * Inserts the repeated-section row for one new instance and returns its new ID. The connector
     * must already be open and stays open. mSubSectionSection and mSubSectionTitle come from
     * setupSubSection, so this is only valid after it.
     */
    private int insertRepeatedSection(Db_Connector dbConnector,int element_id)
    {
        ContentValues cv_repeated = new ContentValues();
        cv_repeated.put("section",mSubSectionSection);
        cv_repeated.put("section_name",mSubSectionTitle);
        cv_repeated.put("claim_ref",mClaimRef);
        cv_repeated.put("element_id",element_id);
        cv_repeated.put("parent_element",mParentElement);
        // The returned ID becomes the repeater's mRepeatedSubSectionID and sect_id on its element
        // rows.
        int repeated_sect_id = dbConnector.insertNewQuest_RepeatedSubSection(cv_repeated);
        cv_repeated.clear();
        return repeated_sect_id;
    }

    /**
     * Appends every instance layout in list order. Setup calls it once, before adding the add
     * view, so instances sit above that view.
     */
    private void generateSectionViews(LinearLayout details)
    {
        for(SubSectionRepeater repeater : quest_repeated_subsections)
        {
            details.addView(repeater.getLayout());
        }
    }

    /**
     * Creates one new instance from the template when the add view is tapped. The connector is
     * opened first and closed only after the repeater is built, because the constructor inserts
     * its element rows through it. template_view is the tapped add view; null appends the layout
     * at the end instead.
     */
    private void generateNewRepeaterSubSection(View template_view)
    {
        dbConnector.open();
        // Uses mElementGenID as element_id, the same parent the instances restored in setup belong
        // to.
        int repeated_sect_id = insertRepeatedSection(dbConnector,mElementGenID);

        // index is the current count, so the new instance becomes last: with instances 0 and 1
        // present it gets 2. The constructor appends " : " to the title it is given.
        SubSectionRepeater repeater = new SubSectionRepeater(quest_template_elements,mContext,repeated_sect_id,quest_repeated_subsections.size(),mSubSectionTitle,new SubSectionRepeaterInterface()
        {
            @Override
            public void remove(int index)
            {
                StaticPopups.showToastMessage("REMOVED: "+quest_repeated_subsections.get(index).mSubSectionTitle+ ThemeManager.getStringZeroBasedNumber(index),mContext,mThemePack,Toast.LENGTH_SHORT);

                // Same removal steps as the callback built in setupSubSection: reopen, delete the
                // row, delete media, drop view and list entry, realign, optionally recompute the
                // parent, close.
                dbConnector.open();
                dbConnector.deleteQuest_RepeatedSubSection(quest_repeated_subsections.get(index).getRepeatedSubSectionID(),mClaimRef);
                quest_repeated_subsections.get(index).cleanUpBeforeDelete(dbConnector);
                mDetailsView.removeView(quest_repeated_subsections.get(index).getLayout());
                quest_repeated_subsections.remove(index);

                reAlignRepeaterIndex();

                if(mRequiresValidation)
                {
                    Cursor allRecords = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                    ContentValues cv = new ContentValues();
                    if (allRecords.moveToFirst())
                    {
                        cv.put("element_status", 1);
                        dbConnector.updateQuest_Element(cv, mElementGenID);
                        mCallback.validationChanged(mElementGenID, 1);
                    }
                    else
                    {
                        cv.put("element_status", 2);
                        dbConnector.updateQuest_Element(cv, mElementGenID);
                        mCallback.validationChanged(mElementGenID, 2);
                    }
                    cv.clear();
                    allRecords.close();
                }
                dbConnector.close();
            }
        },true,dbConnector,mReadOnly);
        // Added to the list before its view is placed; its list position equals the index it was
        // given.
        quest_repeated_subsections.add(repeater);

        if(template_view == null)
        {
            mDetailsView.addView(repeater.getLayout());
        }
        else
        {
            // Insert the new instance just above the "repeat" view
            int indexOfTemplate = mDetailsView.indexOfChild(template_view);
            // Adding at the add view's own position pushes that view down by one, so it stays
            // last. Example: with two instances shown the add view is child 2; the new layout
            // takes 2 and the add view moves to 3.
            mDetailsView.addView(repeater.getLayout(),indexOfTemplate);
        }

        // reset lets the single shared animation replay from the start for each new instance.
        mAnimSubSectionEnter.reset();
        repeater.getLayout().startAnimation(mAnimSubSectionEnter);

        dbConnector.close();

        // The title already ends with " : " from the constructor, so the toast reads title, colon,
        // then the text ThemeManager gives for the index.
        StaticPopups.showToastMessage("ADDED: "+repeater.mSubSectionTitle+ ThemeManager.getStringZeroBasedNumber(repeater.getIndex()),mContext,mThemePack,Toast.LENGTH_SHORT);
    }

    /**
     * Sets each instance's index to its list position. updateIndex also relabels and fades in each
     * title, so every remaining instance animates, not only the ones that moved.
     */
    private void reAlignRepeaterIndex()
    {
        for(int index = 0; index < quest_repeated_subsections.size(); index++)
        {
            quest_repeated_subsections.get(index).updateIndex(index);
        }
    }

    /**
     * Returns the container built in setupSubSection; it is null before setup has run.
     */
    public LinearLayout getLayout()
    {
        return mDetailsView;
    }

    /**
     * Listener for the add view: plays the theme's press animation on the tapped view, then
     * creates a new instance placed just above that view. As a field initializer it exists before
     * setupSubSection attaches it.
     */
    private View.OnClickListener RepeatOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
            v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
            v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
            // Start values are set directly, then animated toward the targets; every value,
            // duration, delay and interpolator comes from mAnim_Buttons in the theme pack.
            v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount).alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

            // The animation runs asynchronously, so the new instance is created while the press
            // animation is still playing.
            generateNewRepeaterSubSection(v);
        }
    };

    /**
     * Saves each instance's widget values through the caller's connector, which it neither opens
     * nor closes, and returns their 1-based indices joined by commas. Example: indices 0, 1 and 2
     * give "1,2,3"; no instances give an empty string. In the non-repeatable path every instance
     * has index 0, so each adds "1".
     */
    public String saveSectionDetails(Db_Connector dbConnector)
    {
        String repeatIndices = "";
        for(SubSectionRepeater repeater : quest_repeated_subsections)
        {
            repeater.saveDetails(dbConnector);

            // The first entry is written without a comma; each later one is prefixed with one.
            if(repeatIndices.length() == 0)
            {
                repeatIndices = String.valueOf(repeater.getIndex() + 1);
            }
            else
            {
                repeatIndices += ","+ String.valueOf(repeater.getIndex() + 1);
            }
        }
        return repeatIndices;
    }

    /**
     * Lets a repeater ask its manager to remove it; the int is the repeater's own index at the
     * moment of the request.
     */
    private interface SubSectionRepeaterInterface
    {
        void remove(int index);
    }

    /**
     * One instance of the sub-section: its element list, a vertical layout with a title row
     * followed by one view per element, the ID of its repeated-section row and its index. The
     * constructor taking a remove callback builds a numbered title with a hold-to-remove label;
     * the other builds a fixed header and no remove control.
     */
    private class SubSectionRepeater
    {
        /**
         * Either fresh copies of the template elements, which get new row IDs, or the list handed
         * in by the caller, shared as is.
         */
        private ArrayList<Quest_ElementManager> quest_elements = new ArrayList<>();
        private LinearLayout mSubSectionDetails;
        private TextView txtSectionTitle;
        /**
         * For the removable kind this ends with " : " so the index text can be appended.
         */
        private String mSubSectionTitle;
        /**
         * Position among the manager's instances. It is saved as section_instance plus one and
         * passed to the remove callback.
         */
        private int mIndex;
        private Context mContext;
        /**
         * Left null by the header constructor, whose title row has no remove control that could
         * call it.
         */
        private SubSectionRepeaterInterface subInterface;
        private TextView txtRemove;
        private int mRepeatedSubSectionID;
        private boolean mRequiresValidation;

        /**
         * Constructor for removable instances. setupToolBar runs before the elements so the title
         * row is the first child. isFromMaster true needs an open connector because the copies are
         * inserted as rows here. Elements whose required flag is exactly "true" get a validator
         * before their view is generated.
         */
        public SubSectionRepeater(ArrayList<Quest_ElementManager> elements, Context context, int repeatedSubSectionID, int index, String subSectionTitle, SubSectionRepeaterInterface iRemove, boolean isFromMaster, Db_Connector connector, boolean readOnly)
        {
            mRepeatedSubSectionID = repeatedSubSectionID;
            subInterface = iRemove;
            mContext = context;
            // Example: the title "Vehicle" is stored as "Vehicle : ", and the title row shows that
            // text followed by the index text.
            mSubSectionTitle = subSectionTitle + " : ";
            mIndex = index;
            mSubSectionDetails = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Top and bottom margins from the theme separate stacked instances.
            layoutParams.setMargins(0, mThemePack.mElementMargin, 0, mThemePack.mElementMargin);
            mSubSectionDetails.setLayoutParams(layoutParams);
            mSubSectionDetails.setOrientation(LinearLayout.VERTICAL);

            // Editable instances get mThemeColourVLight as background; read-only ones keep the
            // layout's default.
            if(!readOnly)
            {
                mSubSectionDetails.setBackgroundColor(mThemePack.mThemeColourVLight);
            }

            setupToolBar();

            if(isFromMaster)
            {
                // Copy the template elements and store them as records of this repeated section
                for(Quest_ElementManager master_element : elements)
                {
                    // The copy takes no ID, quest ID, claim, instructions or repeatable flag from
                    // the master, and unlike the header constructor it copies no read-only value.
                    // Its ID is set when insertElementRecords inserts its row.
                    Quest_ElementManager element = new Quest_ElementManager();
                    element.setElement(master_element.getElement());
                    element.setElementType(master_element.getElementType());
                    element.setFormatType(master_element.getFormatType());
                    element.setGroupList(master_element.getGroupList());
                    element.setMediaOptions(master_element.getMediaOptions());
                    element.setSectionID(master_element.getSectionID());
                    element.setTitle(master_element.getTitle());
                    element.setDefaultValue(master_element.getDefaultValue());
                    element.setValues(master_element.getValues());
                    element.setIsRequired(master_element.getIsRequired());
                    element.setStatus(master_element.getStatus());
                    quest_elements.add(element);
                }
                // The connector must be open here; each copy's ID becomes the ID of its newly
                // inserted row.
                insertElementRecords(connector);
            }
            else
            {
                // The list is shared, not copied, so status changes made below are visible through
                // the caller's list too.
                quest_elements = elements;
            }


            for(Quest_ElementManager element : quest_elements)
            {
                final String requiresValidation = element.getIsRequired();
                // Validation is attached only when the required flag is exactly "true",
                // case-sensitive; null, empty or any other text leaves mValidator unset.
                if(requiresValidation != null && requiresValidation.length() > 0)
                {
                    if(requiresValidation.equals("true"))
                    {
                        // The element's view calls this validator with the element's ID; it looks
                        // the element up again in quest_elements, so the IDs must already be set
                        // by loading or by insertElementRecords.
                        element.mValidator = new Quest_ViewGenerator.Element_Validator()
                        {
                            // Text-style callback: itemKey is the element's new value as text. It
                            // writes value and status for the matching element, then recomputes
                            // the parent's status, on a connector opened and closed for this call.
                            @Override
                            public void elementValueChanged(int element_id, String itemKey)
                            {

                                for(Quest_ElementManager element : quest_elements)
                                {
                                    if(element.getID() == element_id)
                                    {
                                        // A fresh connector per change, separate from the
                                        // manager's shared one, which is closed outside setup, add
                                        // and remove.
                                        Db_Connector dbConnector = new Db_Connector(mContext);
                                        dbConnector.open();
                                        // Upper-cased so the match ignores case, unlike
                                        // saveDetails, which matches exact spellings such as
                                        // "TextBox".
                                        final String elementType = element.getElementType().toUpperCase();
                                        final ContentValues cv = new ContentValues();
                                        switch (elementType)
                                        {
                                            case "TEXTBOX":
                                                // Non-empty text counts as filled. Example: "abc" is
                                                // stored with status 2 and the validation label
                                                // hidden; clearing the box stores an empty string
                                                // with status 1 and shows the label.
                                                if(itemKey != null && itemKey.length() > 0)
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "TEXTAREA":
                                                if(itemKey != null && itemKey.length() > 0)
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "CHECKBOX":
                                                // Only "1" counts as checked; "0", empty or null all
                                                // store an empty value with status 1.
                                                if(itemKey != null && itemKey.length() > 0 && itemKey.equals("1"))
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            // List types carry no text value and are handled by
                                            // the int callback, so these cases change nothing
                                            // before the parent recompute.
                                            case "CHECKBOXLIST":
                                                break;


                                            case "RADIOBUTTONLIST":
                                                break;


                                            case "DROPDOWNLIST":
                                                // A key of "0" is treated like no selection and
                                                // leaves the element at status 1 with the label
                                                // shown.
                                                if(itemKey != null && itemKey.length() > 0 && !itemKey.equals("0"))
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "DATE":
                                                if(itemKey != null && itemKey.length() > 0)
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "TIME":
                                                if(itemKey != null && itemKey.length() > 0)
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "MEDIA":
                                                final String required = element.getIsRequired();
                                                // For media the stored value is the number of media
                                                // rows, not itemKey. Example: two attached items
                                                // store 2 with status 2.
                                                final Cursor rsMedia = dbConnector.getMediaForElement(element.getID());
                                                if(rsMedia.moveToFirst())
                                                {
                                                    if(rsMedia.getCount() >= 1)
                                                    {
                                                        cv.put("element_values", rsMedia.getCount());
                                                        cv.put("element_status", 2);
                                                        element.getElementValidateLabelView().setAlpha(0.0f);
                                                    }
                                                }
                                                else
                                                {
                                                    // With no media, status 1 with the label shown when
                                                    // the flag is "true", otherwise 2 with the label
                                                    // hidden; the stored value is 0 either way.
                                                    if(required.equals("true"))
                                                    {
                                                        cv.put("element_values", 0);
                                                        cv.put("element_status", 1);
                                                        element.getElementValidateLabelView().setAlpha(1.0f);
                                                    }
                                                    else
                                                    {
                                                        cv.put("element_values", 0);
                                                        cv.put("element_status", 2);
                                                        element.getElementValidateLabelView().setAlpha(0.0f);
                                                    }
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                rsMedia.close();
                                                break;
                                        }
                                        // Cleared so the parent update below carries only
                                        // element_status.
                                        cv.clear();

                                        // Parent recompute shared by every branch: any row from
                                        // this query sets the parent to 1, none sets it to 2, and
                                        // the same value goes to mCallback.
                                        final Cursor rsRequests = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                        if(rsRequests.moveToFirst())
                                        {
                                            cv.put("element_status", 1);
                                            dbConnector.updateQuest_Element(cv, mElementGenID);
                                            mCallback.validationChanged(mElementGenID, 1);
                                        }
                                        else
                                        {
                                            cv.put("element_status", 2);
                                            dbConnector.updateQuest_Element(cv, mElementGenID);
                                            mCallback.validationChanged(mElementGenID, 2);
                                        }
                                        rsRequests.close();
                                        dbConnector.close();
                                        // Stops at the first element with this ID; the connector
                                        // is already closed at this point.
                                        break;
                                    }
                                }
                            }

                            // Count-style callback for list widgets and media. A value above zero
                            // counts as answered, zero as unanswered, and a negative value changes
                            // no element status. Only element_status is written for lists; their
                            // selected keys are stored later by saveDetails.
                            @Override
                            public void elementValueChanged(int element_id, int value)
                            {
                                for(Quest_ElementManager element : quest_elements)
                                {
                                    if(element.getID() == element_id)
                                    {
                                        Db_Connector dbConnector = new Db_Connector(mContext);
                                        dbConnector.open();
                                        final String elementType = element.getElementType().toUpperCase();
                                        final ContentValues cv = new ContentValues();
                                        switch (elementType)
                                        {
                                            case "CHECKBOXLIST":
                                                if(value > 0)
                                                {
                                                    // The in-memory status guards the write, so the
                                                    // database is touched only when the status flips.
                                                    // Example: value 1 then value 2 writes status 2
                                                    // once; a later 0 writes status 1 once.
                                                    if(element.getStatus() != 2)
                                                    {
                                                        element.setStatus(2);
                                                        cv.put("element_status", 2);
                                                        element.getElementValidateLabelView().setAlpha(0.0f);
                                                        dbConnector.updateQuest_Element(cv, element.getID());
                                                    }
                                                }
                                                else if(value == 0)
                                                {
                                                    if(element.getStatus() != 1)
                                                    {
                                                        element.setStatus(1);
                                                        cv.put("element_status", 1);
                                                        element.getElementValidateLabelView().setAlpha(1.0f);
                                                        dbConnector.updateQuest_Element(cv, element.getID());
                                                    }
                                                }
                                                break;


                                            case "RADIOBUTTONLIST":
                                                if(value > 0)
                                                {
                                                    if(element.getStatus() != 2)
                                                    {
                                                        element.setStatus(2);
                                                        cv.put("element_status", 2);
                                                        element.getElementValidateLabelView().setAlpha(0.0f);
                                                        dbConnector.updateQuest_Element(cv, element.getID());
                                                    }
                                                }
                                                else if(value == 0)
                                                {
                                                    if(element.getStatus() != 1)
                                                    {
                                                        element.setStatus(1);
                                                        cv.put("element_status", 1);
                                                        element.getElementValidateLabelView().setAlpha(1.0f);
                                                        dbConnector.updateQuest_Element(cv, element.getID());
                                                    }
                                                }
                                                break;


                                            // Same media count rule as the text callback, but the
                                            // validation label is left as it is.
                                            case "MEDIA":
                                                final String required = element.getIsRequired();
                                                final Cursor rsMedia = dbConnector.getMediaForElement(element.getID());
                                                if(rsMedia.moveToFirst())
                                                {
                                                    if(rsMedia.getCount() >= 1)
                                                    {
                                                        cv.put("element_values", rsMedia.getCount());
                                                        cv.put("element_status", 2);
                                                    }
                                                }
                                                else
                                                {
                                                    if(required.equals("true"))
                                                    {
                                                        cv.put("element_values", 0);
                                                        cv.put("element_status", 1);
                                                    }
                                                    else
                                                    {
                                                        cv.put("element_values", 0);
                                                        cv.put("element_status", 2);
                                                    }
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                rsMedia.close();
                                                break;
                                        }
                                        cv.clear();
                                        final Cursor rsRequests = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                        if(rsRequests.moveToFirst())
                                        {
                                            // Here the callback is reported before the parent row
                                            // is written; both use the same 1 or 2.
                                            mCallback.validationChanged(mElementGenID, 1);
                                            cv.put("element_status", 1);
                                        }
                                        else
                                        {
                                            mCallback.validationChanged(mElementGenID, 2);
                                            cv.put("element_status", 2);
                                        }
                                        dbConnector.updateQuest_Element(cv, mElementGenID);
                                        rsRequests.close();
                                        dbConnector.close();
                                        break;
                                    }
                                }
                            }
                        };
                    }
                }

                mSubSectionDetails.addView(Quest_ViewGenerator.generateElementView(mContext, element, mThemePack, dbConnector, mClaimRef, mReadOnly));
            }
        }

        /**
         * Constructor for instances without a remove control, used for non-repeatable
         * sub-sections. It shows a fixed header instead of a numbered title, copies the read-only
         * flag along with the template, and gives each element view its own read-only state rather
         * than the manager's. isFromMaster true needs an open connector.
         */
        public SubSectionRepeater(ArrayList<Quest_ElementManager> elements, Context context,int repeatedSubSectionID, int index, String subSectionTitle, boolean isFromMaster, Db_Connector connector,boolean readOnly)
        {
            mRepeatedSubSectionID = repeatedSubSectionID;
            // Stored without a suffix; addHeader adds " :" to its own label instead.
            mSubSectionTitle = subSectionTitle;
            mContext = context;
            mIndex = index;
            mSubSectionDetails = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, mThemePack.mElementMargin, 0, mThemePack.mElementMargin);
            mSubSectionDetails.setLayoutParams(layoutParams);
            mSubSectionDetails.setOrientation(LinearLayout.VERTICAL);

            if(!readOnly)
            {
                mSubSectionDetails.setBackgroundColor(mThemePack.mThemeColourVLight);
            }

            // Header first so it is the top child, as the toolbar is in the other constructor.
            addHeader(subSectionTitle);
            if(isFromMaster)
            {
                for(Quest_ElementManager master_element : elements)
                {
                    Quest_ElementManager element = new Quest_ElementManager();
                    element.setElement(master_element.getElement());
                    element.setElementType(master_element.getElementType());
                    element.setFormatType(master_element.getFormatType());
                    element.setGroupList(master_element.getGroupList());
                    element.setMediaOptions(master_element.getMediaOptions());
                    element.setSectionID(master_element.getSectionID());
                    element.setTitle(master_element.getTitle());
                    element.setDefaultValue(master_element.getDefaultValue());
                    element.setValues(master_element.getValues());
                    element.setIsRequired(master_element.getIsRequired());
                    // Copied so the inserted row keeps element_readonly and the view built below
                    // honours it.
                    element.setReadOnly(master_element.getReadOnly());
                    element.setStatus(master_element.getStatus());
                    quest_elements.add(element);
                }
                // Inserts one row per copy under this instance's repeated-section ID and gives
                // each copy its new ID.
                insertElementRecords(connector);
            }
            else
            {
                quest_elements = elements;
            }


            for(Quest_ElementManager element : quest_elements)
            {
                final String requiresValidation = element.getIsRequired();

                // 1 makes the element's view read-only; any other value leaves it editable,
                // whatever the manager's mReadOnly is.
                boolean isReadonly = element.getReadOnly() == 1;

                if(requiresValidation != null && requiresValidation.length() > 0)
                {
                    if(requiresValidation.equals("true"))
                    {
                        element.mValidator = new Quest_ViewGenerator.Element_Validator()
                        {
                            // Text-style callback with the same rules as in the other constructor:
                            // write the element's value and status, then recompute the parent on a
                            // connector opened for this call.
                            @Override
                            public void elementValueChanged(int element_id, String itemKey)
                            {
                                for(Quest_ElementManager element : quest_elements)
                                {
                                    if(element.getID() == element_id)
                                    {
                                        Db_Connector dbConnector = new Db_Connector(mContext);
                                        dbConnector.open();
                                        final String elementType = element.getElementType().toUpperCase();
                                        final ContentValues cv = new ContentValues();
                                        switch (elementType)
                                        {
                                            case "TEXTBOX":
                                                if(itemKey != null && itemKey.length() > 0)
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    // This branch checks the validation label for null
                                                    // before setting its alpha; the other branches call
                                                    // setAlpha on it directly.
                                                    View v = element.getElementValidateLabelView();
                                                    if(v != null)
                                                    {
                                                        v.setAlpha(0.0f);
                                                    }
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    View v = element.getElementValidateLabelView();
                                                    if(v != null)
                                                    {
                                                        v.setAlpha(1.0f);
                                                    }
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "TEXTAREA":
                                                if(itemKey != null && itemKey.length() > 0)
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "CHECKBOX":
                                                // Only "1" counts as checked, as in the other
                                                // constructor.
                                                if(itemKey != null && itemKey.length() > 0 && itemKey.equals("1"))
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "CHECKBOXLIST":
                                                break;


                                            case "RADIOBUTTONLIST":
                                                break;


                                            case "DROPDOWNLIST":
                                                // A key of "0" counts as no selection.
                                                if(itemKey != null && itemKey.length() > 0 && !itemKey.equals("0"))
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "DATE":
                                                if(itemKey != null && itemKey.length() > 0)
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);

                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                            case "TIME":
                                                if(itemKey != null && itemKey.length() > 0)
                                                {
                                                    cv.put("element_values", itemKey);
                                                    cv.put("element_status", 2);
                                                    element.getElementValidateLabelView().setAlpha(0.0f);
                                                }
                                                else
                                                {
                                                    cv.put("element_values", "");
                                                    cv.put("element_status", 1);
                                                    element.getElementValidateLabelView().setAlpha(1.0f);
                                                }
                                                dbConnector.updateQuest_Element(cv, element.getID());
                                                break;


                                        }
                                        // There is no media case in this callback; media elements
                                        // here only trigger the parent recompute below.
                                        cv.clear();

                                        // Any row sets the parent to 1, none sets it to 2; the row
                                        // is written before the callback is told.
                                        final Cursor rsRequests = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                        if(rsRequests.moveToFirst())
                                        {
                                            cv.put("element_status", 1);
                                            dbConnector.updateQuest_Element(cv, mElementGenID);
                                            mCallback.validationChanged(mElementGenID, 1);
                                        }
                                        else
                                        {
                                            cv.put("element_status", 2);
                                            dbConnector.updateQuest_Element(cv, mElementGenID);
                                            mCallback.validationChanged(mElementGenID, 2);
                                        }
                                        rsRequests.close();
                                        dbConnector.close();
                                        break;
                                    }
                                }
                            }

                            // Handles only the two list types; any other type goes straight to the
                            // parent recompute.
                            @Override
                            public void elementValueChanged(int element_id, int value)
                            {
                                for(Quest_ElementManager element : quest_elements)
                                {
                                    if(element.getID() == element_id)
                                    {
                                        Db_Connector dbConnector = new Db_Connector(mContext);
                                        dbConnector.open();
                                        final String elementType = element.getElementType().toUpperCase();
                                        final ContentValues cv = new ContentValues();
                                        switch (elementType)
                                        {
                                            case "CHECKBOXLIST":
                                                // Above zero counts as answered; the in-memory
                                                // status keeps repeated values with the same outcome
                                                // from writing again.
                                                if(value > 0)
                                                {
                                                    if(element.getStatus() != 2)
                                                    {
                                                        element.setStatus(2);
                                                        cv.put("element_status", 2);
                                                        element.getElementValidateLabelView().setAlpha(0.0f);
                                                        dbConnector.updateQuest_Element(cv, element.getID());
                                                    }
                                                }
                                                else if(value == 0)
                                                {
                                                    if(element.getStatus() != 1)
                                                    {
                                                        element.setStatus(1);
                                                        cv.put("element_status", 1);
                                                        element.getElementValidateLabelView().setAlpha(1.0f);
                                                        dbConnector.updateQuest_Element(cv, element.getID());
                                                    }
                                                }
                                                break;


                                            case "RADIOBUTTONLIST":
                                                if(value > 0)
                                                {
                                                    if(element.getStatus() != 2)
                                                    {
                                                        element.setStatus(2);
                                                        cv.put("element_status", 2);
                                                        element.getElementValidateLabelView().setAlpha(0.0f);
                                                        dbConnector.updateQuest_Element(cv, element.getID());
                                                    }
                                                }
                                                else if(value == 0)
                                                {
                                                    if(element.getStatus() != 1)
                                                    {
                                                        element.setStatus(1);
                                                        cv.put("element_status", 1);
                                                        element.getElementValidateLabelView().setAlpha(1.0f);
                                                        dbConnector.updateQuest_Element(cv, element.getID());
                                                    }
                                                }
                                                break;
                                        }
                                        cv.clear();
                                        // Parent recompute, same rule as everywhere else: any row
                                        // gives 1, none gives 2.
                                        final Cursor rsRequests = dbConnector.getQuestAll_RepeatedSubSectionElements(mElementGenID, mClaimRef);
                                        if(rsRequests.moveToFirst())
                                        {
                                            cv.put("element_status", 1);
                                            dbConnector.updateQuest_Element(cv, mElementGenID);
                                            mCallback.validationChanged(mElementGenID, 1);
                                        }
                                        else
                                        {
                                            cv.put("element_status", 2);
                                            dbConnector.updateQuest_Element(cv, mElementGenID);
                                            mCallback.validationChanged(mElementGenID, 2);
                                        }
                                        rsRequests.close();
                                        dbConnector.close();
                                        break;
                                    }
                                }
                            }
                        };
                    }
                }

                // Each element view is added below the header in list order.
                mSubSectionDetails.addView(Quest_ViewGenerator.generateElementView(mContext, element, mThemePack, dbConnector, mClaimRef, isReadonly));
            }
        }

        public int getRepeatedSubSectionID()
        {
            return mRepeatedSubSectionID;
        }

        public int getIndex()
        {
            return mIndex;
        }

        /**
         * Called after a removal to renumber this instance: stores the new index and, when a title
         * view exists, fades it in over 740 ms and sets its text to the title plus the index text.
         */
        public void updateIndex(int index)
        {
            mIndex = index;
            if(txtSectionTitle != null)
            {
                txtSectionTitle.setAlpha(0.0f);
                txtSectionTitle.animate().setDuration(740).setInterpolator(new AccelerateInterpolator()).alpha(1.0f).alphaBy(1.0f).start();
                txtSectionTitle.setText(mSubSectionTitle + ThemeManager.getStringZeroBasedNumber(index));
            }
        }

        /**
         * Inserts one element row per entry and gives each entry its new row ID, which the
         * validators, saveDetails and cleanUpBeforeDelete then rely on. The connector must be
         * open; the caller closes it.
         */
        public void insertElementRecords(Db_Connector dbConnector)
        {
            ContentValues cv_element = new ContentValues();
            for(Quest_ElementManager element : quest_elements)
            {
                cv_element.put("element_media_options",element.getMediaOptions());
                cv_element.put("element_type",element.getElementType());
                cv_element.put("element_format_type",element.getFormatType());
                cv_element.put("element_list_group",element.getGroupList());
                cv_element.put("element",element.getElement());
                cv_element.put("element_title",element.getTitle());
                // sect_id links each element row to this instance's repeated-section row, and
                // parent_element_id to the manager's parent element.
                cv_element.put("sect_id",mRepeatedSubSectionID);
                cv_element.put("claim_ref", mClaimRef);
                // parent_type is written as 2 here and again on every update in saveDetails.
                cv_element.put("parent_type",2);
                cv_element.put("parent_element_id",mElementGenID);
                cv_element.put("element_default_value",element.getDefaultValue());
                cv_element.put("element_is_required",element.getIsRequired());
                cv_element.put("element_status",element.getStatus());
                cv_element.put("element_readonly",element.getReadOnly());
                int insert_id = dbConnector.insertNewQuest_RepeatedSubSectionElement(cv_element);
                // Later lookups by getID, from validators, saveDetails and media cleanup, depend
                // on this ID.
                element.setID(insert_id);
                // One values object is reused, so it is cleared before the next element fills it.
                cv_element.clear();
            }
        }

        /**
         * Writes the instance number and then each element's current widget value through the
         * caller's open connector. Example: index 0 is saved as section_instance 1.
         */
        public void saveDetails(Db_Connector dbConnector)
        {
            ContentValues cv = new ContentValues();
            cv.put("section_instance", mIndex+1);
            dbConnector.updateQuest_RepeatedSubSectionIndex(cv,mRepeatedSubSectionID);

            ContentValues cv_update = new ContentValues();
            for(Quest_ElementManager element : quest_elements)
            {
                // The switch matches exact spellings, so a type stored in another case saves
                // nothing here; types not listed, such as media, put no value and are skipped
                // below.
                switch (element.getElementType())
                {
                    case "TextBox":
                        EditText etBox = (EditText) element.getElementView();
                        cv_update.put("element_values", etBox.getText().toString());
                        break;

                    case "TextArea":
                        EditText taBox = (EditText) element.getElementView();
                        cv_update.put("element_values", taBox.getText().toString());
                        break;

                    case "Checkbox":
                        CheckBox cb = (CheckBox) element.getElementView();
                        // A checkbox always yields "1" or "0", both non-empty, so it is written on
                        // every save.
                        cv_update.put("element_values", cb.isChecked() ? "1" : "0");
                        break;

                    case "CheckBoxList":
                        CheckBoxList cbl = (CheckBoxList) element.getElementView();
                        // getSelectedKeys supplies the stored text; an empty result is skipped by
                        // the check below.
                        cv_update.put("element_values", cbl.getSelectedKeys());
                        break;

                    case "RadioButtonList":
                        RadioList rbl = (RadioList) element.getElementView();
                        String radioKey = rbl.getSelectedRadioKey();
                        // No selection leaves cv_update empty, so the stored value is kept.
                        if (radioKey != null)
                        {
                            cv_update.put("element_values", radioKey);
                        }
                        break;

                    case "DropDownList":
                        Spinner ddl = (Spinner) element.getElementView();
                        // The spinner's selected item is a Cursor row; its item_key column is the
                        // value stored.
                        Cursor rsValues = (Cursor) ddl.getSelectedItem();
                        String key = rsValues.getString(rsValues.getColumnIndex("item_key"));
                        cv_update.put("element_values", key);
                        break;

                    case "Date":
                        TextView tvDate = (TextView) element.getElementView();
                        if (tvDate != null)
                        {
                            // Empty text puts nothing, so an unset date or time keeps what is
                            // stored.
                            if (tvDate.length() > 0)
                            {
                                cv_update.put("element_values", tvDate.getText().toString());
                            }
                        }
                        break;

                    case "Time":
                        TextView tvTime = (TextView) element.getElementView();
                        if (tvTime != null)
                        {
                            if (tvTime.length() > 0)
                            {
                                cv_update.put("element_values", tvTime.getText().toString());
                            }
                        }
                        break;
                }

                // Only non-empty values are written back
                boolean continueValid = false;
                if (cv_update.size() > 0)
                {
                    // Example: a text box cleared to "" is skipped, so its row keeps the last
                    // saved text unless a validator has already written the empty value.
                    String strValue = cv_update.getAsString("element_values");
                    if (strValue != null && strValue.length() > 0)
                    {
                        continueValid = true;
                    }
                }

                if (continueValid)
                {
                    cv_update.put("parent_type", 2);
                    // The update is keyed by both the repeated-section ID and the element's row
                    // ID.
                    dbConnector.updateQuest_RepeatedSubSectionElement(cv_update, mRepeatedSubSectionID, element.getID());
                }
                // Cleared per element so one element's value never carries over into the next
                // one's update.
                cv_update.clear();
            }
        }

        /**
         * Builds the numbered title row for removable instances: a title taking all spare width
         * and, unless the manager is read-only, a remove label on the right. It reads
         * mSubSectionTitle and mIndex, so the constructor sets both before calling it.
         */
        private void setupToolBar()
        {
            LinearLayout title_layout = new LinearLayout(mContext);
            title_layout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams llLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llLP.gravity = Gravity.TOP;
            llLP.setMargins(0, 0, 0, mThemePack.mElementMargin);
            title_layout.setLayoutParams(llLP);

            txtSectionTitle = new TextView(mContext);
            txtSectionTitle.setPadding(mThemePack.mElementMargin, mThemePack.mElementPaddingSmall, mThemePack.mElementMargin, mThemePack.mElementPaddingSmall);

            txtSectionTitle.setBackgroundColor(mThemePack.mThemeColourLight);
            txtSectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
            txtSectionTitle.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            // The trailing space follows the index text, so the title reads title, " : ", index
            // text, space.
            txtSectionTitle.setText(mSubSectionTitle+ ThemeManager.getStringZeroBasedNumber(mIndex)+" ");
            txtSectionTitle.setTextColor(mThemePack.mTextColour);
            txtSectionTitle.setSingleLine(true);
            // Ellipsizing at the start keeps the end of the text, where the index text is, visible
            // when the title is too long.
            txtSectionTitle.setEllipsize(TextUtils.TruncateAt.START);
            txtSectionTitle.setHorizontallyScrolling(true);
            // Zero width with weight 1 gives the title all space that the remove label does not
            // take.
            LinearLayout.LayoutParams ttLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
            txtSectionTitle.setLayoutParams(ttLP);
            title_layout.addView(txtSectionTitle);

            // Uses the manager's mReadOnly, not the constructor's readOnly argument.
            if(!mReadOnly)
            {
                txtRemove = new TextView(mContext);
                txtRemove.setPadding(mThemePack.mElementPadding, 0, mThemePack.mElementPadding, 0);
                txtRemove.setBackgroundColor(mThemePack.mThemeColourDark);
                txtRemove.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
                txtRemove.setGravity(Gravity.CENTER);
                txtRemove.setText("Remove\n(Hold)");
                txtRemove.setTypeface(mThemePack.mTypeFace);
                txtRemove.setTextColor(mThemePack.mTextColourLight);
                LinearLayout.LayoutParams remLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                remLP.setMargins(0, 0, mThemePack.mElementMargin, 0);
                txtRemove.setLayoutParams(remLP);
                title_layout.addView(txtRemove);
                // A long press, not a tap, removes the instance, matching the label text.
                txtRemove.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // mIndex is read at press time, so it reflects any renumbering done by
                        // updateIndex since the label was built. Returning true consumes the long
                        // press.
                        subInterface.remove(mIndex);
                        return true;
                    }
                });
            }

            mSubSectionDetails.addView(title_layout);
        }

        /**
         * Fixed header for non-removable instances: the same title styling, but its text is the
         * title plus " :" with no index text and no remove control.
         */
        private void addHeader(String subSectionTitle)
        {
            LinearLayout title_layout = new LinearLayout(mContext);
            title_layout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, mThemePack.mElementMargin);
            layoutParams.gravity = Gravity.TOP;
            title_layout.setLayoutParams(layoutParams);

            txtSectionTitle = new TextView(mContext);
            txtSectionTitle.setPadding(mThemePack.mElementMargin, mThemePack.mElementPaddingSmall, mThemePack.mElementMargin, mThemePack.mElementPaddingSmall);

            txtSectionTitle.setBackgroundColor(mThemePack.mThemeColourLight);
            txtSectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
            txtSectionTitle.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            txtSectionTitle.setText(subSectionTitle+ " :");
            txtSectionTitle.setTextColor(mThemePack.mTextColour);
            txtSectionTitle.setSingleLine(true);
            txtSectionTitle.setEllipsize(TextUtils.TruncateAt.START);
            txtSectionTitle.setHorizontallyScrolling(true);
            LinearLayout.LayoutParams llLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
            txtSectionTitle.setLayoutParams(llLP);
            title_layout.addView(txtSectionTitle);

            mSubSectionDetails.addView(title_layout);
        }

        public View getLayout()
        {
            return mSubSectionDetails;
        }

        /**
         * Deletes every media file recorded for each element, then that element's media rows. The
         * connector must be open; the remove callbacks open it first.
         */
        public void cleanUpBeforeDelete(Db_Connector dbConnector)
        {
            for(Quest_ElementManager element : quest_elements)
            {
                final Cursor rsMedia = dbConnector.getMediaForElement(element.getID());
                if(rsMedia.moveToFirst())
                {
                    do
                    {
                        // File names are read from the cursor before removeMediaForElement runs,
                        // so each file is found before its record goes.
                        String filename = rsMedia.getString(rsMedia.getColumnIndex("media_filename"));
                        Helper_File_IO.deleteFile(filename);
                    }
                    while(rsMedia.moveToNext());
                }
                dbConnector.removeMediaForElement(element.getID());
                rsMedia.close();
            }
        }
    }

    /**
     * Notifies the owner whenever the parent element's status is written: 1 when the
     * outstanding-elements query returns rows, 2 when it returns none.
     */
    public interface SectionCallBack
    {
        void validationChanged(int element_id, int status);
    }

    /**
     * Turns the picker's day, month and year into a Date. DatePicker's month is zero-based, as
     * Calendar expects, so it is passed through unchanged: month index 2 with day 5 gives the
     * fifth day of the third month.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker)
    {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        // The hour, minute and second keep the current time, since set only changes year, month
        // and day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }
}
