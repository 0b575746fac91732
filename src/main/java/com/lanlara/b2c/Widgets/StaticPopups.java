/*
 * Static helpers that show app-wide transient UI: a single busy-spinner dialog and a single custom
 * toast, each held in a static field so that a new one replaces the previous one. Both spinner
 * variants first cancel any open spinner, then build a dialog from the ProgressDialogTheme style
 * and pin its window to the bottom of the screen. They fill in the spinner layout from an
 * OnShowListener once the dialog appears. cancelBusySpinner dismisses and clears the shared
 * dialog, and the toast helper inflates a custom layout and styles it from a ThemePack before
 * showing it.
 */
package com.lanlara.b2c.Widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

public class StaticPopups {

    /**
     * Only one spinner is tracked at a time; each show call overwrites this field after cancelling
     * the previous dialog.
     */
    private static Dialog   mDialogBusySpinner;
    private static Toast    mCustomToasty;
    private static TextView mToastText;

    public static void showBusySpinner(final String message, boolean bCancel, Activity activity) {
        Window modalWindow;
        WindowManager.LayoutParams layoutparams;

        // Dismisses any spinner still showing, so the old dialog is not left visible once its
        // reference is overwritten below.
        cancelBusySpinner();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ProgressDialogTheme);
        mDialogBusySpinner = builder.create();

        mDialogBusySpinner.setCancelable(bCancel);

        modalWindow         = mDialogBusySpinner.getWindow();
        layoutparams        = modalWindow.getAttributes();
        // This plain variant anchors the dialog to the bottom-right corner, whereas the themed
        // variant centres it horizontally at the bottom.
        layoutparams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        modalWindow.setAttributes(layoutparams);

        mDialogBusySpinner.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The spinner layout replaces the dialog's content when it appears, and the
                // message view is then looked up from that layout.
                mDialogBusySpinner.setContentView(R.layout.dialog_spinner);
                TextView msgWait = (TextView)mDialogBusySpinner.findViewById(R.id.txtBusyText);
                msgWait.setText(message);
            }
        });

        mDialogBusySpinner.show();
    }

    public static void showBusySpinner(final String message, boolean bCancel, Activity activity, final ThemePack themePack) {
        Window                  modalWindow;
        WindowManager.LayoutParams layoutparams;

        cancelBusySpinner();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ProgressDialogTheme);
        mDialogBusySpinner = builder.create();

        mDialogBusySpinner.setCancelable(bCancel);

        modalWindow         = mDialogBusySpinner.getWindow();
        layoutparams        = modalWindow.getAttributes();
        layoutparams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        modalWindow.setAttributes(layoutparams);

        mDialogBusySpinner.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                mDialogBusySpinner.setContentView(R.layout.dialog_spinner);
                TextView msgWait = (TextView)mDialogBusySpinner.findViewById(R.id.txtBusyText);

                if(themePack.mTypeFace != null)
                    msgWait.setTypeface(themePack.mTypeFace);

                // The size is given in pixels, so the theme's normal font size is used as-is,
                // without density conversion.
                msgWait.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);
                msgWait.setText(message);

                View progressLayout = mDialogBusySpinner.findViewById(R.id.progressLayout);
                if(themePack != null) {
                    // The progress area takes the theme's dark colour as its background.
                    progressLayout.setBackgroundColor(themePack.mThemeColourDark);
                }
            }
        });
        mDialogBusySpinner.show();
    }

    public static void cancelBusySpinner() {
        // Any exception from dismissing is swallowed, and the finally block clears the reference
        // in every case, so the next show starts from an empty field.
        try {
            if(mDialogBusySpinner != null && mDialogBusySpinner.isShowing()) {
                mDialogBusySpinner.dismiss();
            }
        }
        catch (Exception e) {
            // ignored
        } finally {
            mDialogBusySpinner = null;
        }
    }

    public static void showToastMessage(final String message, Context ctx, ThemePack themePack, int nDuration) {
        // A null or empty message shows nothing and leaves any current toast in place.
        if(message != null && message.length() > 0) {

            if(mCustomToasty != null) {
                // The previous toast is cancelled first, so rapid calls replace the message
                // instead of queueing behind it.
                mCustomToasty.cancel();
            }
            View layoutCurrent = LayoutInflater.from(ctx).inflate(R.layout.toasty_layout, null);
            if(layoutCurrent == null) {
                // If inflation yields no view, the method stops after cancelling the old toast, so
                // nothing is shown.
                return;
            }

            mCustomToasty = new Toast(ctx);
            mCustomToasty.setView(layoutCurrent);
            mCustomToasty.setGravity( Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);

            View vCurrentInner = layoutCurrent.findViewById(R.id.toasty_themed_layout_inner);
            vCurrentInner.setBackgroundColor(themePack.mThemeColour);

            ImageView imageToast = (ImageView) layoutCurrent.findViewById(R.id.toast_image);
            // The toast image is a square of 92 scaled by the theme; for example, an mScale of 1.5
            // gives 138 by 138 pixels.
            LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams((int)(92.0f * themePack.mScale), (int)(92.0f * themePack.mScale));

            imageToast.setLayoutParams(imageLayout);
            imageToast.setPadding(themePack.mElementPadding, 0, themePack.mElementPadding, 0);

            mToastText = (TextView) layoutCurrent.findViewById(R.id.toast_text);
            mToastText.setText(message);
            mToastText.setTextColor(themePack.mTextColourLight);

            if(themePack.mTypeFace != null)
                 mToastText.setTypeface(themePack.mTypeFace, Typeface.BOLD);

            View vLayout = layoutCurrent.findViewById(R.id.toasty_themed_layout);
            LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            vLayout.setLayoutParams(layoutParms);

            // Messages longer than 15 characters shrink to 80 percent of the normal size. For
            // example, with an mFontSizeNormal of 40, a 16-character message is drawn at 32 px,
            // while a 15-character one stays at 40.
            if(message.length() > 15)
                mToastText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal * 0.8f);
            else
                mToastText.setTextSize(TypedValue.COMPLEX_UNIT_PX, themePack.mFontSizeNormal);

            // nDuration goes straight to Toast.setDuration, so it is expected to be
            // Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
            mCustomToasty.setDuration(nDuration);
            mCustomToasty.show();
        }
    }
}
