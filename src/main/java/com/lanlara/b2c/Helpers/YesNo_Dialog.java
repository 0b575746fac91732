/*
 * Shows a modal Yes/No prompt whose title, message and button labels come from the constructor,
 * and whose padding, colours, font size and typeface all come from a ThemePack. The views are
 * styled in onCreate, so the ThemePack must be non-null before show(). Each button runs the press
 * animation, reports to YesNoListener and then dismisses. Cancelling by back press or by an
 * outside touch closes the dialog without calling either listener method.
 */
package com.lanlara.b2c.Helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

//Simple Dialog for asking for a Yes or No response.
//User's response is passed back to calling activity or fragment via onNoClicked() and onYesClicked()

public class YesNo_Dialog extends Dialog {

    private YesNoListener mCallback;
    private ThemePack mThemePack;
    private String mTitleText, mMessageText, mYesButtonText, mNoButtonText;

    public YesNo_Dialog(Context context, YesNoListener callback, ThemePack theme, String title, String message, String pos, String neg) {
        super(context, R.style.AppThemeFloating);
        // setCanceledOnTouchOutside(true) turns cancelable back on, so after these two calls the
        // dialog is cancellable.
        setCancelable(false);
        setCanceledOnTouchOutside(true);
        mCallback   = callback;
        mThemePack  = theme;

        mTitleText  = title;
        mMessageText= message;
        mYesButtonText = pos;
        mNoButtonText = neg;
    }
    /**
     * Implemented by the caller; one method runs per button press.
     */
    public interface YesNoListener {
        public void onNoClicked();
        public void onYesClicked();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dialog_yesno2 must contain dialogLayout and the four text views looked up below, or the
        // setters below throw on null.
        setContentView(R.layout.dialog_yesno2);

        LinearLayout dialogLayout = (LinearLayout)findViewById(R.id.dialogLayout);
        dialogLayout.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);

        TextView txtTitle = (TextView)findViewById(R.id.txtDialogTitle);
        TextView txtDescription = (TextView)findViewById(R.id.txtDialogInfo);
        TextView txtYes = (TextView)findViewById(R.id.txtDialogYes);
        TextView txtNo = (TextView)findViewById(R.id.txtDialogNo);

        txtTitle.setText(mTitleText);
        txtDescription.setText(mMessageText);

        txtTitle.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);

        txtYes.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);

        txtNo.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);

        // Only the description uses the larger mElementPadding, and only vertically; its sides
        // keep the small value.
        txtDescription.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPadding,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPadding);

        txtTitle.setTextColor(mThemePack.mTextColourLight);
        txtDescription.setTextColor(mThemePack.mTextColourLight);
        txtYes.setTextColor(mThemePack.mTextColourLight);
        txtNo.setTextColor(mThemePack.mTextColourLight);

        txtTitle.setBackgroundColor(mThemePack.mThemeColour);
        txtYes.setBackgroundColor(mThemePack.mThemeColour);
        txtNo.setBackgroundColor(mThemePack.mThemeColour);

        // Sizes are given in raw pixels, so the ThemePack values must already be scaled for the
        // screen.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        txtYes.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        txtNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);

        txtYes.setText(mYesButtonText);
        txtNo.setText(mNoButtonText);

        txtTitle.setTypeface(mThemePack.mTypeFace);
        txtDescription.setTypeface(mThemePack.mTypeFace);
        txtYes.setTypeface(mThemePack.mTypeFace);
        txtNo.setTypeface(mThemePack.mTypeFace);

        // Set listeners for Buttons etc...
        // YES
        LinearLayout.LayoutParams paramsYes = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);

        // Width 0 and weight 1 on both buttons split the row equally. Each button gets half the
        // small padding as a margin on one side (10 px gives 5): Yes on the left and No on the
        // right.
        paramsYes.setMargins(mThemePack.mElementPaddingSmall >> 1, 0, 0, 0);
        txtYes.setLayoutParams(paramsYes);

        txtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mThemePack.animateButtonView(v);
                // The listener runs before dismiss, while the dialog is still showing.
                mCallback.onYesClicked();
                dismiss();
            }
        });

        // NO
        LinearLayout.LayoutParams paramsNo = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        paramsNo.setMargins(0, 0, mThemePack.mElementPaddingSmall>>1, 0);
        txtNo.setLayoutParams(paramsNo);

        txtNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mThemePack.animateButtonView(v);
                mCallback.onNoClicked();
                dismiss();
            }
        });
    }

    /**
     * Back press cancels rather than dismisses. That reaches any cancel listener, but not
     * YesNoListener.
     */
    @Override
    public void onBackPressed() {
        // Ensure backpress dismisses the dialog
        cancel();
    }
}
