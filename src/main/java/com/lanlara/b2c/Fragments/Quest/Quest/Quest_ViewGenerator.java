/*
 * Builds the Android input view for one questionnaire element, choosing the widget by the
 * element's type string and styling it from a ThemePack. Each branch fills the widget from the
 * element's stored value, or sometimes its default. It hands the widget back to the element
 * through setElementView, puts a title label from generateQuestLabel above it, and wires change
 * listeners that push new values to the element's validator. List types read their items, and
 * media elements their item counts, through the Db_Connector. When the element's media options
 * allow it, the finished container is wrapped beside a media button that opens the media browser
 * and keeps a count label current. Helpers build the labels, a repeatable-section header and the
 * mapping from format type to keyboard type, and the nested interface defines the two callbacks
 * every branch reports to.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.SubManagers.Quest_ElementManager;
import com.lanlara.b2c.Media.Activity_MediaBrowser;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.CheckBoxList;
import com.lanlara.b2c.Widgets.DatePicker_Dialog;
import com.lanlara.b2c.Widgets.RadioList.RadioList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stateless helper: every member is static, and only the date and time formatters below are shared
 * between calls.
 */
public class Quest_ViewGenerator {

    /**
     * Date format shown to the user, with two-digit day and month and a four-digit year joined by
     * dashes. The calendar icon handler also parses the displayed text back with this format to
     * seed the picker.
     */
    static final SimpleDateFormat mDateFormatterDisplay = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Compact year-month-day digits with no separators. DATE values are stored on the element,
     * read from getValues and sent to the validator in this form.
     */
    static final SimpleDateFormat mDateFormatterSave = new SimpleDateFormat("yyyyMMdd");
    /**
     * Hour and minute pattern, used only to parse a TIME field's text back into hours and minutes
     * before the picker reopens.
     */
    static final SimpleDateFormat mTimeFormatterDisplay = new SimpleDateFormat("HH:mm");

    /**
     * Returns either the vertical container holding the label and widget, or, when media options
     * are set, a horizontal wrapper holding that container plus a media button. When readOnly is
     * true, widgets are disabled, picker icons are not created and no change listeners are
     * attached. ddClaimRef limits the list-item queries and is passed to the media browser.
     */
    public static View generateElementView (Context ddContext, final Quest_ElementManager element,
                                            final ThemePack ddThemePack, final Db_Connector ddDbConnector,
                                            final String ddClaimRef, boolean readOnly){

        // Element Container
        LinearLayout container = new LinearLayout(ddContext);
        container.setOrientation(LinearLayout.VERTICAL);
        // Margins are left, top, right, bottom, so the element gets side and bottom spacing of
        // mElementMargin and no top spacing. Stacked elements are therefore separated only by the
        // gap below each one.
        final LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        containerLayout.setMargins(ddThemePack.mElementMargin,0,ddThemePack.mElementMargin,ddThemePack.mElementMargin);
        container.setLayoutParams(containerLayout);

        // The type is matched after uppercasing, so "textbox" and "TextBox" both pick the TEXTBOX
        // branch. Any unmatched type falls to default and adds nothing to the container.
        switch (element.getElementType().toUpperCase()){

            case "TEXTBOX":

                // These background colours are later replaced by the block after the switch, which
                // restyles whatever view was registered through setElementView.
                final EditText tb = new EditText(ddContext);
                if(readOnly){
                    tb.setBackgroundColor(ddThemePack.mThemeColourVLight);
                }
                else{
                    tb.setBackgroundColor(ddThemePack.mBackgroundWhite);
                }
                tb.setTextColor(ddThemePack.mTextColour);
                tb.setTypeface(ddThemePack.mTypeFace);
                tb.setMinimumWidth(ddThemePack.mMinViewWidth);
                tb.setMaxWidth(ddThemePack.mMaxViewWidth);
                tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeNormal);
                tb.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                // A literal "null" string is treated the same as a missing format type. Both give
                // plain text input; any other value goes through
                // convertElementFormatTypeToInputType.
                if(element.getFormatType()!=null && !element.getFormatType().equals("null")){
                    tb.setInputType(convertElementFormatTypeToInputType(element.getFormatType()));
                }
                else{
                    tb.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                tb.setSingleLine(true);
                tb.setEnabled(!readOnly);
                // A non-null stored value wins over the default, even when it is an empty string.
                // The default is shown only when no value has been stored at all.
                if(element.getValues() != null){
                    tb.setText(element.getValues());
                }
                else if(element.getDefaultValue() != null){
                    tb.setText(element.getDefaultValue());
                }
               tb.setPadding(ddThemePack.mElementPadding,ddThemePack.mElementPadding,ddThemePack.mElementPadding,ddThemePack.mElementPadding);

                // Registers the EditText itself as the element's view, so the element's value is
                // read from this field's text.
                element.setElementView(tb);
                // The label is added before the field, so in this vertical container it appears
                // above the input.
                container.addView(generateQuestLabel(ddContext, element, ddThemePack));
                container.addView(tb);

                // The element ID is kept in the view tag because the listener reads it back with
                // an Integer cast. The tag must therefore hold an Integer whenever
                // afterTextChanged runs.
                if(!readOnly&&element.mValidator!=null) {
                    tb.setTag(element.getID());
                    tb.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Runs after every keystroke or paste and sends the whole current
                            // text, not just the change, so the validator always sees the complete
                            // value.
                            element.mValidator.elementValueChanged((Integer)tb.getTag(),editable.toString());
                        }
                    });
                }

                break;

            case "TEXTAREA":

                // Works like the TEXTBOX branch, but allows several lines and routes any non-null
                // format type through the converter.
                final EditText ta = new EditText(ddContext);
                if(readOnly){
                    ta.setBackgroundColor(ddThemePack.mThemeColourVLight);
                }
                else{
                    ta.setBackgroundColor(ddThemePack.mBackgroundWhite);
                }
                ta.setTextColor(ddThemePack.mTextColour);
                ta.setTypeface(ddThemePack.mTypeFace);
                ta.setMinimumWidth(ddThemePack.mMinViewWidth);
                ta.setMaxWidth(ddThemePack.mMaxViewWidth);
                ta.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeNormal);
                ta.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

                // Unlike TEXTBOX, the string "null" is not filtered out here. It still ends up as
                // TYPE_CLASS_TEXT, because the converter's default case returns that for any
                // unknown string.
                if(element.getFormatType()!=null){
                    ta.setInputType(convertElementFormatTypeToInputType(element.getFormatType()));
                }
                else{
                    ta.setInputType(InputType.TYPE_CLASS_TEXT);
                }

                // Multi-line mode lets the field grow and accept line breaks, while TEXTBOX stays
                // on a single line.
                ta.setSingleLine(false);
                ta.setEnabled(!readOnly);
                if(element.getValues() != null){
                    ta.setText(element.getValues());
                }
                else if(element.getDefaultValue() != null){
                    ta.setText(element.getDefaultValue());
                }
                ta.setPadding(ddThemePack.mElementPadding,ddThemePack.mElementPadding,ddThemePack.mElementPadding,ddThemePack.mElementPadding);

                element.setElementView(ta);
                container.addView(generateQuestLabel(ddContext, element, ddThemePack));
                container.addView(ta);

                if(!readOnly&&element.mValidator!=null) {
                    ta.setTag(element.getID());
                    ta.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            element.mValidator.elementValueChanged((Integer)ta.getTag(),editable.toString());
                        }
                    });
                }

                break;

            case "CHECKBOX":

                // A horizontal row holds the box first and the title text second, centred
                // vertically. The element's title therefore appears both in the label above and
                // beside the box.
                LinearLayout cbLayout = new LinearLayout(ddContext);
                cbLayout.setOrientation(LinearLayout.HORIZONTAL);
                if(readOnly){
                    cbLayout.setBackgroundColor(ddThemePack.mThemeColourVLight);
                }
                else{
                    cbLayout.setBackgroundColor(ddThemePack.mBackgroundWhite);
                }

                cbLayout.setGravity(Gravity.CENTER_VERTICAL);

                TextView cbLabel = new TextView(ddContext);
                cbLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeNormal);
                cbLabel.setPadding(0, 0, ddThemePack.mElementPadding, 0);
                cbLabel.setTypeface(ddThemePack.mTypeFace);
                cbLabel.setTextColor(ddThemePack.mTextColour);
                cbLabel.setMaxWidth(ddThemePack.mMaxViewWidth);
                cbLabel.setText(element.getTitle());

                final CheckBox cb = new CheckBox(ddContext);
                cb.setTypeface(ddThemePack.mTypeFace);


                // The checkbox is sized as a square of mIconSize on each side, so the selector
                // drawable fills a fixed icon area.
                LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(ddThemePack.mIconSize, ddThemePack.mIconSize);

                cb.setLayoutParams(checkBoxParams);
                // A transparent button drawable hides the platform's default box, and the
                // checkbox_selector background draws the checked and unchecked look in its place.
                cb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

                cb.setBackground(ddContext.getResources().getDrawable(R.drawable.checkbox_selector));

                cb.setEnabled(!readOnly);
                // Only the exact string "1" checks the box. Null, "0", "true" or anything else
                // leave it unchecked.
                if(element.getValues() != null){
                    if(element.getValues().equals("1")){
                        cb.setChecked(true);
                    }
                }

                // The element's view is the CheckBox alone, not the row, so the background reset
                // after the switch applies only to the box.
                element.setElementView(cb);
                container.addView(generateQuestLabel(ddContext, element, ddThemePack));
                cbLayout.addView(cb);
                cbLayout.addView(cbLabel);
                container.addView(cbLayout);

                if(!readOnly&&element.mValidator!=null) {
                    cb.setTag(element.getID());
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            element.mValidator.elementValueChanged((Integer)cb.getTag(),isChecked?"1":"0");
                        }
                    });
                }

                // Tapping the text flips the box. That also fires the change listener above when
                // one is attached, so the validator hears about label taps too.
                if(!readOnly){
                    cbLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cb.setChecked(!cb.isChecked());
                        }
                    });
                }

                break;

            case "CHECKBOXLIST":

                // The validator is handed to the CheckBoxList itself, and this branch attaches no
                // listener of its own. Any change reporting for the list goes through that widget.
                CheckBoxList checkBoxList = new CheckBoxList(ddContext, element.mValidator);
                checkBoxList.setOrientation(LinearLayout.VERTICAL);

                element.setElementView(checkBoxList);


                // Each row of this cursor supplies an "item_name" used as the visible text and an
                // "item_key" used as the stored key. Items come from the element's group list for
                // this claim reference.
                Cursor checkBoxListItemsCursor = ddDbConnector.getQuest_ListGroup_Items(element.getGroupList(), ddClaimRef);
                String[] checkBoxListValues = null;
                if (element.getValues() != null) {
                    // Stored selections are comma-separated keys with no trimming. For example,
                    // "A,C" checks the rows keyed A and C, but "A, C" yields " C", which matches
                    // no key C.
                    checkBoxListValues = element.getValues().split(",");
                }

                if(checkBoxListItemsCursor.moveToFirst()){
                    do {
                        LinearLayout row = new LinearLayout(ddContext);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        // The top margin is half the element margin through a right shift, so a
                        // margin of 10 px gives 5 px above each row and 10 px to the right and
                        // below.
                        rowParams.setMargins(0, ddThemePack.mElementMargin>>1, ddThemePack.mElementMargin, ddThemePack.mElementMargin);

                        rowParams.gravity = Gravity.CENTER_VERTICAL;

                        row.setLayoutParams(rowParams);

                        row.setOrientation(LinearLayout.HORIZONTAL);
                        if(readOnly){
                            row.setBackgroundColor(ddThemePack.mThemeColourVLight);
                        }
                        else{
                            row.setBackgroundColor(ddThemePack.mBackgroundWhite);
                        }

                        row.setGravity(Gravity.CENTER_VERTICAL);

                        TextView checkBoxListLabel = new TextView(ddContext);
                        checkBoxListLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeNormal);
                        checkBoxListLabel.setPadding(ddThemePack.mElementPadding, 0, ddThemePack.mElementPadding, 0);

                        // The typeface is applied only when the theme defines one. Otherwise the
                        // TextView keeps its default.
                        if (ddThemePack.mTypeFace != null) {
                            checkBoxListLabel.setTypeface(ddThemePack.mTypeFace);
                        }
                        checkBoxListLabel.setTextColor(ddThemePack.mTextColour);
                        checkBoxListLabel.setText(checkBoxListItemsCursor.getString(checkBoxListItemsCursor.getColumnIndex("item_name")));


                        final CheckBox checkBoxListItem = new CheckBox(ddContext);

                        String value = checkBoxListItemsCursor.getString(checkBoxListItemsCursor.getColumnIndex("item_key"));
                        if (checkBoxListValues != null) {
                            for (String checkBoxListValue : checkBoxListValues) {
                                // Matching is exact and case-sensitive. The loop stops at the
                                // first hit because one match is enough to check the row.
                                if (checkBoxListValue != null && checkBoxListValue.equals(value)) {
                                    checkBoxListItem.setChecked(true);
                                    break;
                                }
                            }
                        }

                        LinearLayout.LayoutParams checkBoxListItemParams = new LinearLayout.LayoutParams(ddThemePack.mIconSize, ddThemePack.mIconSize);

                        checkBoxListItem.setLayoutParams(checkBoxListItemParams);
                        checkBoxListItem.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));

                        checkBoxListItem.setBackground(ddContext.getResources().getDrawable(R.drawable.checkbox_selector));

                        checkBoxListItem.setEnabled(!readOnly);

                        row.addView(checkBoxListItem);
                        row.addView(checkBoxListLabel);
                        checkBoxList.addViewWithKey(row,value);

                    } while(checkBoxListItemsCursor.moveToNext());
                }
                // The cursor is closed once every row has been built, because the rows keep copies
                // of the strings and need the cursor no further.
                checkBoxListItemsCursor.close();

                container.addView(generateQuestLabel(ddContext, element, ddThemePack));

                checkBoxList.setTag(element.getID());
                container.addView(checkBoxList);
                break;

            case "RADIOBUTTONLIST":

                // The RadioList is initialized with the theme before any button is added, and it
                // receives the validator directly for its own change reporting.
                final RadioList radioButtonList = new RadioList(ddContext, element.mValidator);
                radioButtonList.initialize(ddThemePack);
                radioButtonList.setOrientation(LinearLayout.VERTICAL);

                // A radio list holds a single stored key, not a comma list, so the whole stored
                // value is used as the key to select.
                String selectedKey = null;
                if(element.getValues()!=null) {
                    selectedKey = element.getValues();
                }

                Cursor radioListItemsCursor = ddDbConnector.getQuest_ListGroup_Items(element.getGroupList(), ddClaimRef);
                if(radioListItemsCursor.moveToFirst()) {
                    do {
                        // Adds one button per cursor row, passing key, display name and readOnly
                        // so each button can be disabled on its own.
                        radioButtonList.addButton(
                                radioListItemsCursor.getString(radioListItemsCursor.getColumnIndex("item_key")),
                                radioListItemsCursor.getString(radioListItemsCursor.getColumnIndex("item_name")),
                                readOnly);
                    }while(radioListItemsCursor.moveToNext());
                }


                radioButtonList.setTag(element.getID());
                radioListItemsCursor.close();

                container.addView(generateQuestLabel(ddContext, element, ddThemePack));

                container.addView(radioButtonList);
                element.setElementView(radioButtonList);


                // The stored selection is applied only after every button exists, because the key
                // can match only a button that has already been added.
                if(selectedKey!=null) {
                    radioButtonList.selected(selectedKey, false);
                }
                break;

            case "DROPDOWNLIST":

                final Spinner dropDownList = new Spinner(ddContext);
                element.setElementView(dropDownList);

                // This cursor stays open, unlike the other list branches, because the adapter
                // keeps reading it through the merged cursor for as long as the spinner shows
                // rows.
                final Cursor dropDownListItemsCursor = ddDbConnector.getQuest_ListGroup_Items(element.getGroupList(), ddClaimRef);

                // Placeholder "-" row ahead of the real list items
                MatrixCursor extras = new MatrixCursor(
                        new String[] { "_id", "item_name", "item_key" }
                );
                // With the "-" row at position 0, the real items start at position 1. Choosing the
                // placeholder reports an empty key.
                extras.addRow(new Object[] { -1, "-", "" });
                // The merged cursor is the single row source for both the adapter and the
                // preselection loop below, so their positions line up exactly.
                MergeCursor mergeCursor = new MergeCursor(new Cursor[] { extras, dropDownListItemsCursor });

                final DropdownCursorAdaptor dca = new DropdownCursorAdaptor(ddContext, mergeCursor, ddThemePack);

                dropDownList.setPopupBackgroundDrawable(new ColorDrawable(0xEEFFFFFF));
                dropDownList.setGravity(Gravity.LEFT);
                dropDownList.setAdapter(dca);
                if(readOnly){
                    dropDownList.setBackgroundColor(ddThemePack.mThemeColourVLight);
                }
                else{
                    dropDownList.setBackgroundColor(ddThemePack.mBackgroundWhite);
                }

                // Passing false moves the selection without animation.
                dropDownList.setSelection(-1, false);
                dropDownList.setTag(element.getID());
                dropDownList.setEnabled(!readOnly);

                if(!readOnly) {

                    // Selection changes are reported only in editable mode, and only when the
                    // element has a validator. The key is read from the selected row of the merged
                    // cursor.
                    dropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if(element.mValidator!=null) {

                                // The selected item is the merged cursor moved to the chosen row,
                                // so its "item_key" column gives that row's key. The placeholder
                                // gives "".
                                Cursor selectedItem = (Cursor) dropDownList.getSelectedItem();
                                String selectedItemKey = selectedItem.getString(selectedItem.getColumnIndex("item_key"));

                                    element.mValidator.elementValueChanged((Integer) dropDownList.getTag(), selectedItemKey);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                }

                dropDownList.setPadding(0,0,0,0);


                // An empty string here means nothing to preselect, so the spinner stays on
                // whatever setSelection left.
                String selectedDropDownListItem = "";

                if(element.getValues()!=null) {
                    selectedDropDownListItem = element.getValues();
                }

                container.addView(generateQuestLabel(ddContext, element, ddThemePack));

                // The horizontal row puts the spinner first and the "V" indicator after it, which
                // is added only in editable mode.
                final LinearLayout ddl = new LinearLayout(ddContext);
                LinearLayout.LayoutParams ddlLayout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                ddl.setLayoutParams(ddlLayout);
                ddl.setOrientation(LinearLayout.HORIZONTAL);
                ddl.addView(dropDownList);
                // The indicator acts as an extra open button. Clicking it opens the spinner
                // through performClick and plays the theme's button animation.
                if(!readOnly){
                    TextView dropdownListIndicator = new TextView(ddContext);
                    dropdownListIndicator.setBackgroundColor(ddThemePack.mThemeColourDark);
                    dropdownListIndicator.setTextColor(ddThemePack.mTextColourLight);
                    dropdownListIndicator.setPadding(ddThemePack.mElementMargin, 0, ddThemePack.mElementMargin, 0);
                    dropdownListIndicator.setTypeface(ddThemePack.mTypeFace, Typeface.BOLD);
                    dropdownListIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeNormal);
                    dropdownListIndicator.setGravity(Gravity.CENTER);
                    dropdownListIndicator.setText("V");
                    dropdownListIndicator.setSoundEffectsEnabled(false);

                    LinearLayout.LayoutParams dropDownListIndicatorParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    // A left margin of mElementMargin separates the indicator from the spinner,
                    // and MATCH_PARENT height stretches it to the row's height.
                    dropDownListIndicatorParams.setMargins(ddThemePack.mElementMargin,0,0,0);
                    dropdownListIndicator.setLayoutParams(dropDownListIndicatorParams);

                    dropdownListIndicator.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dropDownList.performClick();
                            v.setAlpha(ddThemePack.mAnim_Buttons.mAlphaFrom);
                            v.setScaleX(ddThemePack.mAnim_Buttons.mScaleFrom);
                            v.setScaleY(ddThemePack.mAnim_Buttons.mScaleFrom);
                            v.animate()
                                    .scaleX(ddThemePack.mAnim_Buttons.mScaleTo)
                                    .scaleXBy(ddThemePack.mAnim_Buttons.mScaleAmount)
                                    .scaleY(ddThemePack.mAnim_Buttons.mScaleTo)
                                    .scaleYBy(ddThemePack.mAnim_Buttons.mScaleAmount)
                                    .alpha(ddThemePack.mAnim_Buttons.mAlphaTo)
                                    .alphaBy(ddThemePack.mAnim_Buttons.mAlphaAmount)
                                    .setDuration(ddThemePack.mAnim_Buttons.mDuration)
                                    .setStartDelay(ddThemePack.mAnim_Buttons.mStartOffset)
                                    .setInterpolator(ddThemePack.mAnim_Buttons.mInterpolator)
                                    .start();
                        }
                    });

                    ddl.addView(dropdownListIndicator);
                }
                ddl.setGravity(Gravity.CENTER);

                container.addView(ddl);

                // Walks the merged cursor from the top to find the stored key. The placeholder is
                // skipped because its key is empty. For example, with items A and B and stored key
                // "B", positions are 0 "-", 1 A and 2 B, so the spinner is set to 2. An unmatched
                // key leaves the selection unchanged.
                if(selectedDropDownListItem!=null && selectedDropDownListItem.length()>0) {
                    if(mergeCursor.moveToFirst()) {
                        do {
                            String tVal = mergeCursor.getString(mergeCursor.getColumnIndex("item_key"));
                            if(tVal!=null && tVal.length()>0) {
                                if (tVal.equals(selectedDropDownListItem)) {
                                    dropDownList.setSelection(mergeCursor.getPosition());
                                    break;
                                }
                            }
                        }while(mergeCursor.moveToNext());
                    }
                }
                break;

            case "DATE":

                // The first TextView shows the date to the user. The second is never added to the
                // layout and holds the compact stored form, so the element's value stays in save
                // format while the user sees the display form.
                final TextView vSelectedDate = new TextView(ddContext);
                final TextView vSelectedDateStore = new TextView(ddContext);

                if(readOnly){
                    vSelectedDate.setBackgroundColor(ddThemePack.mThemeColourVLight);
                }
                else{
                    vSelectedDate.setBackgroundColor(ddThemePack.mBackgroundWhite);
                }
                vSelectedDate.setTextColor(ddThemePack.mTextColour);
                vSelectedDate.setTypeface(ddThemePack.mTypeFace);
                vSelectedDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeNormal);
                vSelectedDate.setPadding(ddThemePack.mElementPadding, ddThemePack.mElementPadding, ddThemePack.mElementPadding, ddThemePack.mElementPadding);
                vSelectedDate.setMinimumWidth(ddThemePack.mMinViewWidthTiny);
                vSelectedDate.setTag(element.getID());

                // Both views carry the element ID, and the date callback reads the ID back from
                // the visible view's tag.
                vSelectedDateStore.setTag(element.getID());

                // This column holds the calendar icon and aligns it to the bottom so it lines up
                // with the date text.
                LinearLayout dptContainer = new LinearLayout(ddContext);
                dptContainer.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams dptContainerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                dptContainer.setLayoutParams(dptContainerParams);
                dptContainer.setGravity(Gravity.BOTTOM);

                // Only the Calendar overload of the callback does anything for a date picker. The
                // TimePicker overload is left empty.
                final DatePicker_Dialog datePicker = new DatePicker_Dialog(ddContext, new DatePicker_Dialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(TimePicker view) {

                    }

                    @Override
                    public void onDateSet(Calendar cal) {

                        // The date text dims to half opacity and then fades back over 680 ms, so
                        // the user sees the value change.
                        vSelectedDate.setAlpha(0.5f);
                        vSelectedDate.animate()
                                .setDuration(680)
                                .alpha(1.0f)
                                .alphaBy(0.5f)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();

                        // Both views are written from the same Calendar, so the visible and stored
                        // forms never disagree. The validator receives the stored form.
                        vSelectedDate.setText(mDateFormatterDisplay.format(cal.getTime()));
                        vSelectedDateStore.setText(mDateFormatterSave.format(cal.getTime()));

                        if(element.mValidator!=null) {
                            element.mValidator.elementValueChanged((Integer) vSelectedDate.getTag(), vSelectedDateStore.getText().toString());
                        }
                    }
                }, ddThemePack, DatePicker_Dialog.PICKER_TYPE.PICK_DATE);

                // In read-only mode no icon or click handler is created, so the date cannot be
                // changed.
                if(!readOnly) {
                    ImageView calendarIcon = new ImageView(ddContext);
                    calendarIcon.setImageResource(R.drawable.calendar_white);
                    calendarIcon.setBackgroundColor(ddThemePack.mThemeColourDark);
                    LinearLayout.LayoutParams calendarIconParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    calendarIconParams.setMargins(ddThemePack.mElementMargin, 0, 0, 0);
                    calendarIcon.setLayoutParams(calendarIconParams);
                    calendarIcon.setPadding(ddThemePack.mElementMargin, 0, ddThemePack.mElementMargin, 0);
                    calendarIcon.setAdjustViewBounds(true);
                    dptContainer.addView(calendarIcon);

                    // Tapping the date text only shows the dialog. Only the icon handler below
                    // re-seeds the picker from the displayed text first.
                    vSelectedDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            datePicker.show();
                        }
                    });

                    calendarIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setAlpha(ddThemePack.mAnim_Buttons.mAlphaFrom);
                            v.setScaleX(ddThemePack.mAnim_Buttons.mScaleFrom);
                            v.setScaleY(ddThemePack.mAnim_Buttons.mScaleFrom);
                            v.animate()
                                    .scaleX(ddThemePack.mAnim_Buttons.mScaleTo)
                                    .scaleXBy(ddThemePack.mAnim_Buttons.mScaleAmount)
                                    .scaleY(ddThemePack.mAnim_Buttons.mScaleTo)
                                    .scaleYBy(ddThemePack.mAnim_Buttons.mScaleAmount)
                                    .alpha(ddThemePack.mAnim_Buttons.mAlphaTo)
                                    .alphaBy(ddThemePack.mAnim_Buttons.mAlphaAmount)
                                    .setDuration(ddThemePack.mAnim_Buttons.mDuration)
                                    .setStartDelay(ddThemePack.mAnim_Buttons.mStartOffset)
                                    .setInterpolator(ddThemePack.mAnim_Buttons.mInterpolator)
                                    .start();

                            // The icon seeds the picker from the displayed date before showing it.
                            // If the text does not parse, the picker keeps its previous calendar.
                            // If the field is empty, it opens on the current day.
                            if (vSelectedDate.length() > 0) {
                                String selectedDate = vSelectedDate.getText().toString();
                                Date dateToCal = null;
                                try {
                                    dateToCal = mDateFormatterDisplay.parse(selectedDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (dateToCal != null) {
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(dateToCal);
                                    datePicker.updateCalendar(cal);
                                }
                            }
                            else {
                                Calendar cal = Calendar.getInstance();
                                datePicker.updateCalendar(cal);
                            }
                            datePicker.show();
                        }
                    });
                }
                // A stored value is parsed in the compact save format. If parsing fails, the
                // exception is printed and both text views stay empty.
                Date dateFromValues = null;
                Calendar cal = null;
                try {
                    if(element.getValues()!=null) {
                        dateFromValues = mDateFormatterSave.parse(element.getValues());
                        cal = Calendar.getInstance();
                        cal.setTime(dateFromValues);
                        System.out.println(dateFromValues);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Successful parsing seeds the picker and writes both the display and the stored
                // form from the same Calendar.
                if(dateFromValues !=null && cal!=null){
                    datePicker.updateCalendar(cal);
                    vSelectedDate.setText(mDateFormatterDisplay.format(cal.getTime()));
                    vSelectedDateStore.setText(mDateFormatterSave.format(cal.getTime()));
                }

                // The hidden store view is the element's registered view, so reading the element
                // gives the compact form and the restyling after the switch applies to that hidden
                // view.
                element.setElementView(vSelectedDateStore);
                // This row places the date text beside the icon column, and the row is what gets
                // added under the label.
                LinearLayout container2 = new LinearLayout(ddContext);
                LinearLayout.LayoutParams container2Params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                container2.setLayoutParams(container2Params);
                container2.setOrientation(LinearLayout.HORIZONTAL);
                container2.addView(vSelectedDate);
                container2.addView(dptContainer);

                container.addView(generateQuestLabel(ddContext, element, ddThemePack));
                container.addView(container2);
                break;

            case "TIME":

                // A single TextView holds the time both for display and as the element's value,
                // always as two-digit hour, colon and two-digit minute.
                final TextView vTime = new TextView(ddContext);

                if(readOnly){
                    vTime.setBackgroundColor(ddThemePack.mThemeColourVLight);
                }
                else{
                    vTime.setBackgroundColor(ddThemePack.mBackgroundWhite);
                }
                vTime.setTextColor(ddThemePack.mTextColour);
                vTime.setTypeface(ddThemePack.mTypeFace);
                vTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeNormal);
                vTime.setPadding(ddThemePack.mElementPadding, ddThemePack.mElementPadding, ddThemePack.mElementPadding, ddThemePack.mElementPadding);
                vTime.setMinimumWidth(ddThemePack.mMinViewWidthTiny);
                vTime.setTag(element.getID());

                LinearLayout dptContainerT = new LinearLayout(ddContext);
                dptContainerT.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams dptContainerTParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                dptContainerT.setLayoutParams(dptContainerTParams);
                dptContainerT.setGravity(Gravity.BOTTOM);

                // Only the TimePicker overload of the callback does anything for a time picker.
                // The Calendar overload is left empty.
                final DatePicker_Dialog timePicker = new DatePicker_Dialog(ddContext, new DatePicker_Dialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(TimePicker view) {
                        vTime.setAlpha(0.5f);
                        vTime.animate()
                                .setDuration(680)
                                .alpha(1.0f)
                                .alphaBy(0.5f)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();

                        // Hours and minutes below 10 get a leading zero. For example, hour 9 and
                        // minute 5 give "09:05", while hour 14 and minute 30 give "14:30".
                        String timeString = "";
                        timeString += (view.getCurrentHour()<10?"0"+view.getCurrentHour():view.getCurrentHour());
                        timeString += ":";
                        timeString += (view.getCurrentMinute()<10?"0"+view.getCurrentMinute():view.getCurrentMinute());

                        vTime.setText(timeString);

                        // The formatted string sent to the validator is the same text now shown in
                        // the view.
                        if(element.mValidator!=null) {
                            element.mValidator.elementValueChanged((Integer) vTime.getTag(), timeString);
                        }
                    }

                    @Override
                    public void onDateSet(Calendar calendar) {

                    }
                }, ddThemePack, DatePicker_Dialog.PICKER_TYPE.PICK_TIME);

                // This uses the same calendar icon and button animation as the DATE branch, and
                // both are created only in editable mode.
                if(!readOnly) {
                    ImageView timeIcon = new ImageView(ddContext);
                    timeIcon.setImageResource(R.drawable.calendar_white);
                    timeIcon.setBackgroundColor(ddThemePack.mThemeColourDark);

                    LinearLayout.LayoutParams timeIconParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    timeIconParams.setMargins(ddThemePack.mElementMargin, 0, 0, 0);
                    timeIcon.setLayoutParams(timeIconParams);
                    timeIcon.setPadding(ddThemePack.mElementMargin, 0, ddThemePack.mElementMargin, 0);
                    timeIcon.setAdjustViewBounds(true);
                    dptContainerT.addView(timeIcon);

                    vTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timePicker.show();
                        }
                    });

                    timeIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setAlpha(ddThemePack.mAnim_Buttons.mAlphaFrom);
                            v.setScaleX(ddThemePack.mAnim_Buttons.mScaleFrom);
                            v.setScaleY(ddThemePack.mAnim_Buttons.mScaleFrom);
                            v.animate()
                                    .scaleX(ddThemePack.mAnim_Buttons.mScaleTo)
                                    .scaleXBy(ddThemePack.mAnim_Buttons.mScaleAmount)
                                    .scaleY(ddThemePack.mAnim_Buttons.mScaleTo)
                                    .scaleYBy(ddThemePack.mAnim_Buttons.mScaleAmount)
                                    .alpha(ddThemePack.mAnim_Buttons.mAlphaTo)
                                    .alphaBy(ddThemePack.mAnim_Buttons.mAlphaAmount)
                                    .setDuration(ddThemePack.mAnim_Buttons.mDuration)
                                    .setStartDelay(ddThemePack.mAnim_Buttons.mStartOffset)
                                    .setInterpolator(ddThemePack.mAnim_Buttons.mInterpolator)
                                    .start();

                            // The displayed "HH:mm" text is parsed back to seed the picker's hour
                            // and minute. Parse failures leave the picker unchanged, and an empty
                            // field seeds it with the current time.
                            if (vTime.length() > 0) {
                                String selectedTime = vTime.getText().toString();
                                Date timeToSet = null;
                                try {
                                    timeToSet = mTimeFormatterDisplay.parse(selectedTime);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                if (timeToSet != null) {
                                    timePicker.updateTime(timeToSet.getHours(), timeToSet.getMinutes());
                                }
                            } else {
                                Calendar cal = Calendar.getInstance();
                                timePicker.updateCalendar(cal);
                            }
                            timePicker.show();
                        }
                    });
                }

                // The stored value is shown exactly as stored, without parsing or reformatting,
                // and no default value is used for TIME.
                if(element.getValues()!=null){
                    vTime.setText(element.getValues());
                }

                // The visible time text is the element's view, so the element's value is whatever
                // this TextView shows.
                element.setElementView(vTime);
                LinearLayout container2T = new LinearLayout(ddContext);
                LinearLayout.LayoutParams container2TParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                container2T.setLayoutParams(container2TParams);
                container2T.setOrientation(LinearLayout.HORIZONTAL);
                container2T.addView(vTime);
                container2T.addView(dptContainerT);

                container.addView(generateQuestLabel(ddContext, element, ddThemePack));
                container.addView(container2T);
                break;

            case "MEDIA":

                // MEDIA elements get only a label here and register no element view. Their input
                // is the media button added after the switch when media options allow it.
                container.addView(generateQuestLabel(ddContext, element, ddThemePack));

                    // The existing media count is reported to the validator, but only when at
                    // least one item exists. With no media, nothing is reported here.
                    Cursor mediaItems = ddDbConnector.getMediaForElement(element.getID());
                    // mediaItems.getCount() is sent through the int overload of the validator,
                    // unlike the text branches, which send strings.
                    if(mediaItems.moveToFirst()) {
                        if(element.mValidator != null) {
                            element.mValidator.elementValueChanged(element.getID(), mediaItems.getCount());
                        }
                    }
                    mediaItems.close();

                break;

            default:
                break;
        }

        // Every branch that registered a view gets its background replaced here. Read-only views
        // get the flat light theme colour, and editable ones get the input_field_background
        // drawable.
        if(element.getElementView()!=null){
            if(readOnly){
                element.getElementView().setBackgroundColor(ddThemePack.mThemeColourVLight);
            }
            else{
                element.getElementView().setBackground(ddContext.getResources().getDrawable(R.drawable.input_field_background));
            }
        }

        // The media button appears only when the options are "video", "image" or "all", compared
        // without case. For example, "Image" qualifies but "photo" or an empty string does not.
        String mediaOptions = element.getMediaOptions();

        if(mediaOptions !=null &&
           mediaOptions.length()>0 &&
           (
               mediaOptions.toLowerCase().equals("video") ||
               mediaOptions.toLowerCase().equals("image") ||
               mediaOptions.toLowerCase().equals("all")
           )
          ){
            // The full-width horizontal wrapper puts the element container on the left and the
            // media button column on the right, both aligned to the bottom.
            LinearLayout mediaContainer = new LinearLayout(ddContext);
            LinearLayout.LayoutParams mediaContainerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            mediaContainer.setLayoutParams(mediaContainerParams);
            mediaContainer.setOrientation(LinearLayout.HORIZONTAL);
            mediaContainer.setGravity(Gravity.BOTTOM);

            LinearLayout imageContainer = new LinearLayout(ddContext);
            imageContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams imageContainerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            imageContainer.setLayoutParams(imageContainerParams);
            imageContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            imageContainer.setPadding(0, 0, 0, ddThemePack.mElementMargin);

            final ImageView viewMediaItems = new ImageView(ddContext);
            viewMediaItems.setImageResource(R.drawable.icon_mediaoptions);
            // The button is 92 units scaled by the theme, so a scale of 1.5 gives a 138 px square
            // after the int cast drops any fraction.
            viewMediaItems.setLayoutParams(new ViewGroup.LayoutParams((int)(92*ddThemePack.mScale),(int)(92*ddThemePack.mScale)));

            imageContainer.addView(viewMediaItems);
            // The click handler reads the element ID back from this tag with an int cast before
            // passing it to the media browser.
            viewMediaItems.setTag(element.getID());


            // This label sits under the icon and shows the count. It is set once below and updated
            // again by the browser callback.
            final TextView mediaItemCount = new TextView(ddContext);
            mediaItemCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeSmall);
            mediaItemCount.setTypeface(ddThemePack.mTypeFace);
            mediaItemCount.setTextColor(ddThemePack.mTextColour);
            mediaItemCount.setGravity(Gravity.CENTER);

            viewMediaItems.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setAlpha(ddThemePack.mAnim_Buttons.mAlphaFrom);
                    v.setScaleX(ddThemePack.mAnim_Buttons.mScaleFrom);
                    v.setScaleY(ddThemePack.mAnim_Buttons.mScaleFrom);
                    v.animate()
                            .scaleX(ddThemePack.mAnim_Buttons.mScaleTo)
                            .scaleXBy(ddThemePack.mAnim_Buttons.mScaleAmount)
                            .scaleY(ddThemePack.mAnim_Buttons.mScaleTo)
                            .scaleYBy(ddThemePack.mAnim_Buttons.mScaleAmount)
                            .alpha(ddThemePack.mAnim_Buttons.mAlphaTo)
                            .alphaBy(ddThemePack.mAnim_Buttons.mAlphaAmount)
                            .setDuration(ddThemePack.mAnim_Buttons.mDuration)
                            .setStartDelay(ddThemePack.mAnim_Buttons.mStartOffset)
                            .setInterpolator(ddThemePack.mAnim_Buttons.mInterpolator)
                            .start();

                    // Launches the media browser for this element and claim, passing readOnly
                    // along. The callback runs when the browser reports a new count.
                    Activity_MediaBrowser.launch(v.getContext(), (int)v.getTag(), ddClaimRef, ddThemePack, new Activity_MediaBrowser.MediaBrowser_CallBack() {
                        @Override
                        public void mediaCountChanged(int count) {
                            // The callback opens the connector before its queries and closes it
                            // afterwards. The label uses the reported count, while the validator
                            // gets the row count freshly queried from the database.
                            ddDbConnector.open();
                            // For example, a count of 1 shows "1 Media Item", a count of 3 shows
                            // "3 Media Items", and 0 shows "No Media" and reports 0 directly
                            // without a query.
                            if(count>0) {
                                if(count==1){
                                    mediaItemCount.setText("1 Media Item");
                                    Cursor mediaItems = ddDbConnector.getMediaForElement(element.getID());
                                    if(mediaItems.moveToFirst()) {
                                        if(element.mValidator != null) {
                                            element.mValidator.elementValueChanged(element.getID(), mediaItems.getCount());
                                        }
                                    }
                                    mediaItems.close();
                                }
                                else{
                                    mediaItemCount.setText(count + " Media Items");
                                    Cursor mediaItems = ddDbConnector.getMediaForElement(element.getID());
                                    if(mediaItems.moveToFirst()) {
                                        if(element.mValidator != null) {
                                            element.mValidator.elementValueChanged(element.getID(), mediaItems.getCount());
                                        }
                                    }
                                    mediaItems.close();
                                }
                            }
                            else{
                                mediaItemCount.setText("No Media");
                                if(element.mValidator != null) {
                                    element.mValidator.elementValueChanged(element.getID(), 0);
                                }
                            }
                            ddDbConnector.close();
                        }
                    }, readOnly);

                }
            });

            // The initial label comes from the rows already stored for the element. For example, 0
            // rows give "No Media", 1 row gives "1 Media Item" and 4 rows give "4 Media Items".
            ddDbConnector.open();
            Cursor mediaItems = ddDbConnector.getMediaForElement(element.getID());
            if (mediaItems.moveToFirst()) {
                if (mediaItems.getCount() != 1) {
                    mediaItemCount.setText(mediaItems.getCount() + " Media Items");
                } else {
                    mediaItemCount.setText("1 Media Item");
                }
            } else {
                mediaItemCount.setText("No Media");
            }

            imageContainer.addView(mediaItemCount);
            mediaItems.close();

            // Nesting the finished container inside the wrapper makes the wrapper the returned
            // view. Callers then place the wrapper rather than the container.
            mediaContainer.addView(container);
            mediaContainer.addView(imageContainer);

            // Sends the element's stored string to the validator once at build time, in editable
            // mode only. For a MEDIA element this comes after the count report made in the switch.
            if (!readOnly && element.mValidator != null) {
                element.mValidator.elementValueChanged(element.getID(), element.getValues());
            }

            return mediaContainer;
        }
        else {
            // This is the same initial report, except for elements whose type is exactly
            // "SubSection". The comparison is case-sensitive, unlike the switch above.
            if (!readOnly && element.mValidator != null && !element.getElementType().equals("SubSection")) {
                element.mValidator.elementValueChanged(element.getID(), element.getValues());
            }
            return container;
        }
    }

    /**
     * Builds the title TextView with its width fixed, because minimum and maximum are both set to
     * mMinViewWidth. Required elements get a narrower title plus a "*required " tag in a
     * horizontal row, and that row is returned instead of the bare label.
     */
    public static View generateQuestLabel(Context ddContext, Quest_ElementManager element, ThemePack ddThemePack){

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView label = new TextView(ddContext);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeSmall);
        label.setTextColor(ddThemePack.mTextColour);
        label.setLayoutParams(labelParams);
        label.setText(element.getTitle());
        label.setMinimumWidth(ddThemePack.mMinViewWidth);
        label.setMaxWidth(ddThemePack.mMinViewWidth);
        label.setTypeface(ddThemePack.mTypeFace);
        label.setPadding(0,ddThemePack.mElementPaddingSmall, ddThemePack.mElementPadding, ddThemePack.mElementPaddingSmall);

        // Only the exact string "true" marks an element required, so "TRUE" or "yes" produce a
        // plain label.
        if(element.getIsRequired()!=null && element.getIsRequired().equals("true")){

            // The title is narrowed to mMinViewWidthSmall so that the title and the tag together
            // fit the space a plain label takes.
            label.setMinimumWidth(ddThemePack.mMinViewWidthSmall);
            label.setMaxWidth(ddThemePack.mMinViewWidthSmall);

            LinearLayout requiredLabelContainer = new LinearLayout(ddContext);
            LinearLayout.LayoutParams requiredLabelContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView requiredLabel = new TextView(ddContext);

            requiredLabelContainer.setOrientation(LinearLayout.HORIZONTAL);

            requiredLabel.setText("*required ");
            // The tag text is 80 percent of the small font size, so a 30 px small font gives a 24
            // px tag.
            requiredLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeSmall*0.8f);
            requiredLabel.setTextColor(ddThemePack.mTextColourLight);
            requiredLabel.setBackgroundColor(ThemeManager.STATE_IMPORTANT_COLOUR);
            requiredLabel.setGravity(Gravity.TOP);

            LinearLayout.LayoutParams requiredLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A top margin of half the element margin pushes the tag down slightly against the
            // title's first line.
            requiredLabelParams.setMargins(0, ddThemePack.mElementMargin>>1, 0, 0);
            requiredLabel.setLayoutParams(requiredLabelParams);
            requiredLabel.setTypeface(ddThemePack.mTypeFace, Typeface.ITALIC);

            // The required marker is only visible while the element's status is 1
            if(element.getStatus()!= 1){
                requiredLabel.setAlpha(0.0f);
            }
            else{
                requiredLabel.setAlpha(1.0f);
            }

            // The tag is handed to the element so its visibility can later be switched through its
            // alpha, as set just above.
            element.setElementValidateLabelView(requiredLabel);

            requiredLabelContainer.setLayoutParams(requiredLabelContainerParams);

            requiredLabelContainer.addView(label);
            requiredLabelContainer.addView(requiredLabel);

            return requiredLabelContainer;
        }

        return label;
    }

    /**
     * Builds the header row for a repeatable group: a themed title that takes the free width and
     * an "Add" box on the right. No click listener is attached here.
     */
    public static  View generateRepeatableView(Context ddContext, String repeatableTitle, ThemePack ddThemePack){

        LinearLayout containerLayout = new LinearLayout(ddContext);
        containerLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        containerLayoutParams.setMargins(0,0,0,ddThemePack.mElementMargin);
        containerLayoutParams.gravity = Gravity.TOP;
        containerLayout.setLayoutParams(containerLayoutParams);
        // Side padding matches the element margin, so the header lines up with element containers,
        // which use the same value as their side margins.
        containerLayout.setPadding(ddThemePack.mElementMargin,0,ddThemePack.mElementMargin,0);

        TextView title = new TextView(ddContext);
        title.setBackgroundColor(ddThemePack.mThemeColourLight);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeNormal);
        title.setTypeface(ddThemePack.mTypeFace);
        title.setTextColor(ddThemePack.mTextColour);
        title.setPadding(ddThemePack.mElementPadding, ddThemePack.mElementPadding, ddThemePack.mElementPadding, ddThemePack.mElementPadding);
        title.setText(repeatableTitle);
        // Zero width with weight 5 lets the title take all width left after the unweighted Add
        // box. The weight value matters only relative to other weighted children, and there are
        // none here.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5));

        TextView addButton = new TextView(ddContext);
        addButton.setPadding(ddThemePack.mElementPadding, ddThemePack.mElementPadding, ddThemePack.mElementPadding, ddThemePack.mElementPadding);
        addButton.setBackgroundColor(ddThemePack.mThemeColourDark);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ddThemePack.mFontSizeSmall);
        addButton.setText("Add");
        addButton.setGravity(Gravity.CENTER);
        addButton.setTypeface(ddThemePack.mTypeFace);
        addButton.setTextColor(ddThemePack.mTextColourLight);
        // MATCH_PARENT height stretches the Add box to the title's height, so both share one row
        // height.
        addButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        containerLayout.addView(title);
        containerLayout.addView(addButton);


        return containerLayout;
    }

    /**
     * Maps a format type to an Android input type by exact, case-sensitive match, and falls back
     * to plain text. For example, "Decimal" gives TYPE_CLASS_TEXT. Switching on a null string
     * throws NullPointerException, which is why both callers check for null first.
     */
    public static int convertElementFormatTypeToInputType(String formatType){

        int inputType = InputType.TYPE_CLASS_TEXT;

        switch (formatType){
            case "decimal":
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case "number":
                // "number" picks the phone class rather than TYPE_CLASS_NUMBER, so the keyboard
                // shown is the phone dial pad.
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            case "email":
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
                break;
            case "uri":
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            default:
                break;
        }

        return inputType;
    }

    /**
     * Receiver for element value changes, keyed by element ID. The String overload carries typed,
     * checked, selected, date and time values, while the int overload carries media item counts.
     */
    public interface Element_Validator{
        void elementValueChanged(int elementID, String value);
        void elementValueChanged(int elementID, int value);

    }
}
