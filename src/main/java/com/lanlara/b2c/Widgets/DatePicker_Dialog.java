/*
 * Shows a themed modal for choosing either a calendar date or a 24-hour time, depending on the
 * PICKER_TYPE given at construction, and reports the choice through OnDateSetListener. Callers set
 * starting values with updateCalendar or updateTime before show. show resets the views and
 * reapplies those values, so one instance can be shown again after it closes. onCreate runs on the
 * first show and wires only the controls for the chosen type. A date pick writes into the stored
 * Calendar, calls back and closes after a short grow animation; a time pick calls back only when
 * Save is tapped.
 */
package com.lanlara.b2c.Widgets;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/***************************************************************************************************
 * <p>
 * This dialog is used for acquiring the required input of date or time.
 *
 **************************************************************************************************/
public class DatePicker_Dialog extends Dialog
{
    /**
     * Date mode calls the Calendar overload. Time mode calls the TimePicker overload, so
     * implementers read hour and minute from the picker itself.
     */
    public interface OnDateSetListener {
        void onDateSet(TimePicker view);
        void onDateSet(Calendar calendar);
    }

    public enum PICKER_TYPE
    {
        PICK_DATE,
        PICK_TIME
    }

    /**
     * Alias of this dialog that the anonymous listeners use to close it.
     */
    private Dialog mDialog;

    /**
     * Formats as zero-padded day, month and four-digit year separated by dashes. It is a single
     * static SimpleDateFormat shared by all instances.
     */
    static final SimpleDateFormat mDateFormatterDisplay = new SimpleDateFormat("dd-MM-yyyy");

    private CalendarView mCalendarView;
    /**
     * The Calendar given to updateCalendar is stored, not copied, so date picks change the
     * caller's object. It is created as today when still null.
     */
    private Calendar mCalendar;

    private TextView    mSelectedDateText;
    private Date mDate;

    //Time picker
    private TimePicker mTimePicker;
    /**
     * Both presets stay 0 unless updateTime is called, so the time picker then opens at 00:00.
     */
    private int mPresetHour;
    private int mPresetMin;
    private LinearLayout mTimePickerLayout;

    private PICKER_TYPE mType;

    /**
     * A reference to the listener to invoke when the value of this dialog has been set.
     */
    protected OnDateSetListener onDateSetListener;

    //UI Items
    private ThemePack mThemePack;

    public DatePicker_Dialog(Context context, OnDateSetListener listener, ThemePack themePack, PICKER_TYPE type)
    {
        super(context, R.style.AppThemeFloating);
        mDialog = DatePicker_Dialog.this;

        // setCanceledOnTouchOutside(true) turns cancelable back on, so the later call wins and
        // outside touches close the dialog.
        setCancelable(false);

        //Cancel dialog when user touches outside
        setCanceledOnTouchOutside(true);

        mThemePack = themePack;
        onDateSetListener = listener;
        mType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls, which look up views in this layout.
        setContentView(R.layout.dialog_datepicker);

        mCalendarView = (CalendarView)findViewById(R.id.datePicker);
        mTimePicker = (TimePicker)findViewById(R.id.timePicker);
        mTimePickerLayout = (LinearLayout)findViewById(R.id.timePickerLayout);
        mSelectedDateText = (TextView)findViewById(R.id.txtSelectedDate);

       //CalendarView must not show week number and show only 5 rows.
        switch (mType)
        {
            // Date mode shows the calendar and the selected-date label and hides the time
            // controls.
            case PICK_DATE:
            {
                mCalendarView.setVisibility(View.VISIBLE);
                mSelectedDateText.setVisibility(View.VISIBLE);
                mTimePickerLayout.setVisibility(View.GONE);

                // Falls back to today when neither show nor updateCalendar has supplied a date.
                if(mCalendar == null)
                    mCalendar = Calendar.getInstance();

                if(mCalendarView != null)
                    mCalendarView.setDate(mCalendar.getTimeInMillis());

                if(mSelectedDateText != null)
                    mSelectedDateText.setText(mDateFormatterDisplay.format(mCalendar.getTime()));

                mDate = new Date();
                mSelectedDateText.setBackgroundColor(mThemePack.mThemeColourLight);
                mSelectedDateText.setTextColor(mThemePack.mTextColourLight);

                if(mThemePack.mTypeFace != null)
                    mSelectedDateText.setTypeface(mThemePack.mTypeFace);

                // ThemePack font sizes are already scaled pixels, so the unit is PX rather than
                // SP.
                mSelectedDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);

                //Set primary colour to calendar control
                mCalendarView.setBackgroundColor(mThemePack.mThemeColour);

                //Selected week colour
                mCalendarView.setSelectedWeekBackgroundColor(mThemePack.mThemeColour);

                //Set week number color
                mCalendarView.setWeekNumberColor(mThemePack.mTextColourLight);

                mCalendarView.setShowWeekNumber(false);
                mCalendarView.setShownWeekCount(5);

                mCalendarView.setPadding(0, 0, 0, 0);

                // A fixed square of 520 scaled pixels, for example 780 by 780 at scale 1.5.
                mCalendarView.setLayoutParams(new LinearLayout.LayoutParams((int) (520 * mThemePack.mScale),(int) (520 * mThemePack.mScale)));

                mCalendarView.setOnDateChangeListener(
                        new CalendarView.OnDateChangeListener() {
                            public void onSelectedDayChange(CalendarView view, int year, int month, int d) {

                                // Acts only when the reported day differs from the stored one, so
                                // an event for the day already held causes no callback or close.
                                // The month is zero-based, matching Calendar.MONTH.
                                if (mCalendar.get(Calendar.YEAR) != year ||
                                        mCalendar.get(Calendar.MONTH) != month ||
                                        mCalendar.get(Calendar.DAY_OF_MONTH) != d) {
                                    // Only year, month and day are replaced; the time of day
                                    // already in the Calendar is kept.
                                    mCalendar.set(Calendar.YEAR, year);
                                    mCalendar.set(Calendar.MONTH, month);
                                    mCalendar.set(Calendar.DAY_OF_MONTH, d);

                                    if (mCalendarView != null)
                                        mCalendarView.setDate(mCalendar.getTimeInMillis());

                                    if (mSelectedDateText != null)
                                        mSelectedDateText.setText(mDateFormatterDisplay.format(mCalendar.getTime()));

                                    //Perform the callback
                                    onDateSetListener.onDateSet(mCalendar);

                                    //Hide the selected date text
                                    mSelectedDateText.setVisibility(View.INVISIBLE);
                                    // Disabled so further taps cannot fire during the closing
                                    // animation. show re-enables it and resets the scale for the
                                    // next use.
                                    mCalendarView.setEnabled(false);
                                    mCalendarView.playSoundEffect(SoundEffectConstants.CLICK);

                                    //Scale up the calendar before closing
                                    mCalendarView.animate().setDuration(320)
                                            .scaleX(1.1f)
                                            .scaleXBy(0.1f)
                                            .scaleY(1.1f)
                                            .scaleYBy(0.1f)
                                            .setInterpolator(new AccelerateInterpolator())
                                            .setListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animator) {

                                                }

                                                // Uses cancel rather than dismiss, so a cancel
                                                // listener on the dialog fires as well as the
                                                // dismiss listener.
                                                @Override
                                                public void onAnimationEnd(Animator animator) {
                                                    //Close dialog once the animation ends
                                                    mDialog.cancel();
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animator) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animator) {
                                                }
                                            }).start();
                                }
                            }
                        });
            }
            break;

            // Time mode hides the calendar and label and shows the picker with its Cancel and Save
            // buttons.
            case PICK_TIME:
            {
                mCalendarView.setVisibility(View.GONE);
                mSelectedDateText.setVisibility(View.GONE);
                mTimePickerLayout.setVisibility(View.VISIBLE);

                mTimePickerLayout.setMinimumWidth(mThemePack.mMinViewWidthSmall);
                mTimePickerLayout.setGravity(Gravity.CENTER);

                mTimePicker.setBackgroundColor(mThemePack.mThemeColour);
                // 24-hour mode lets preset hours from 0 to 23 display as given.
                mTimePicker.setIs24HourView(true);
                mTimePicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                //Time from previously set hour and min (preset values)
                mTimePicker.setCurrentHour(mPresetHour);
                mTimePicker.setCurrentMinute(mPresetMin);

                // Cancel button (Set click listener)
                TextView cancelButton = (TextView) findViewById(R.id.txtCancel);
                // Both buttons get the same theme colour, font, size and padding.
                cancelButton.setBackgroundColor(mThemePack.mThemeColour);
                cancelButton.setTypeface(mThemePack.mTypeFace);
                cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
                cancelButton.setTextColor(mThemePack.mTextColourLight);
                cancelButton.setPadding(mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View v)
                    {
                        // Closes without calling the listener, so no time is reported.
                        mDialog.cancel();
                    }
                });

                // Save button (Set click listener)
                TextView saveButton = (TextView) findViewById(R.id.txtSave);
                saveButton.setBackgroundColor(mThemePack.mThemeColour);
                saveButton.setTypeface(mThemePack.mTypeFace);
                saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
                saveButton.setTextColor(mThemePack.mTextColourLight);
                saveButton.setPadding(mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View v)
                    {
                        //Perform the callback
                        onDateSetListener.onDateSet(mTimePicker);

                        // The listener has already read the picker. dismiss is used, not cancel,
                        // so a cancel listener does not fire after a save.
                        mDialog.dismiss();
                    }
                });
            }

            break;
        }
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        // Puts the current Calendar into the state bundle under the key "time".
        Bundle state = super.onSaveInstanceState();
        if (state == null) {
            state = new Bundle();
        }
        state.putSerializable("time", getTime());
        return state;
    }

    /**
     * Get the current date.
     *
     * @return the current date.
     */
    protected Calendar getTime() { return mCalendar; }

    /**
     * Takes effect on the next show, which pushes mCalendar into the calendar view and label.
     */
    public void updateCalendar(Calendar startDate) {
        mCalendar = startDate;
    }

    /**
     * Stored only here; show, or onCreate on the first show, applies the values to the picker.
     */
    public void updateTime(int nHour, int nMin){
        mPresetHour = nHour;
        mPresetMin = nMin;
    }

    @Override
    public void show()
    {
        // On the first display show runs before onCreate, so the views are still null and these
        // checks skip them. super.show then triggers onCreate, which reads the same values.
        if(mCalendar == null)
            mCalendar = Calendar.getInstance();

        if(mCalendarView != null)
        {
            // Undoes the closing animation from an earlier date pick. Without this, a reused
            // dialog would open enlarged and with the calendar disabled.
            mCalendarView.clearAnimation();
            mCalendarView.setScaleX(1.f);
            mCalendarView.setScaleY(1.f);
            mCalendarView.setEnabled(true);
            mCalendarView.setDate(mCalendar.getTimeInMillis());
        }

        if(mSelectedDateText != null) {
            mSelectedDateText.setText(mDateFormatterDisplay.format(mCalendar.getTime()));
            // Made visible again because a date pick hides the label before closing.
            mSelectedDateText.setVisibility(View.VISIBLE);
        }

        // Reapplies the presets on every show, so values changed through updateTime after the
        // first show still take effect.
        if(mTimePicker != null) {
            mTimePicker.setCurrentHour(mPresetHour);
            mTimePicker.setCurrentMinute(mPresetMin);
        }

        super.show();
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, the same path as touching outside, and the listener is not called.
        this.cancel();
    }
}
