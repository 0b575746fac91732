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
        setCancelable(false);
        setCanceledOnTouchOutside(true);
        mCallback   = callback;
        mThemePack  = theme;

        mTitleText  = title;
        mMessageText= message;
        mYesButtonText = pos;
        mNoButtonText = neg;
    }
    public interface YesNoListener {
        public void onNoClicked();
        public void onYesClicked();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_yesno2);

        LinearLayout dialogLayout = (LinearLayout)findViewById(R.id.dialogLayout);
        dialogLayout.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);

        TextView mTitle = (TextView)findViewById(R.id.txtDialogTitle);
        TextView mDescription = (TextView)findViewById(R.id.txtDialogInfo);
        TextView mYesButton      = (TextView)findViewById(R.id.txtDialogYes);
        TextView mNoButton       = (TextView)findViewById(R.id.txtDialogNo);

        mTitle.setText(mTitleText);
        mDescription.setText(mMessageText);

        mTitle.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);

        mYesButton.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);

        mNoButton.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPaddingSmall);

        mDescription.setPadding(mThemePack.mElementPaddingSmall, mThemePack.mElementPadding,
                mThemePack.mElementPaddingSmall, mThemePack.mElementPadding);

        mTitle.setTextColor(mThemePack.mTextColourLight);
        mDescription.setTextColor(mThemePack.mTextColourLight);
        mYesButton.setTextColor(mThemePack.mTextColourLight);
        mNoButton.setTextColor(mThemePack.mTextColourLight);

        mTitle.setBackgroundColor(mThemePack.mThemeColour);
        mYesButton.setBackgroundColor(mThemePack.mThemeColour);
        mNoButton.setBackgroundColor(mThemePack.mThemeColour);

        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        mYesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        mNoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);

        mYesButton.setText(mYesButtonText);
        mNoButton.setText(mNoButtonText);

        mTitle.setTypeface(mThemePack.mTypeFace);
        mDescription.setTypeface(mThemePack.mTypeFace);
        mYesButton.setTypeface(mThemePack.mTypeFace);
        mNoButton.setTypeface(mThemePack.mTypeFace);

        // Set listeners for Buttons etc...
        // YES
        LinearLayout.LayoutParams paramsYes = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);

        paramsYes.setMargins(mThemePack.mElementPaddingSmall >> 1, 0, 0, 0);
        mYesButton.setLayoutParams(paramsYes);

        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mThemePack.animateButtonView(v);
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
        mNoButton.setLayoutParams(paramsNo);

        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mThemePack.animateButtonView(v);
                mCallback.onNoClicked();
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Ensure backpress dismisses the dialog
        cancel();
    }
}
