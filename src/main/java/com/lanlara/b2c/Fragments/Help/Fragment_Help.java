/*
 * Builds a help screen fragment. createFragment first stores the claim reference, callback and
 * theme in static fields, then returns a new instance. onCreateView inflates the layout, styles
 * the message and footer text views from that theme, and picks both texts by the running app's
 * package name. For most packages it also looks up the claim handler in the local database and
 * inserts a block of contact lines into the view. Any event delivered through processNewEvent is
 * answered by telling the callback to go back from the help screen.
 */
package com.lanlara.b2c.Fragments.Help;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

public class Fragment_Help extends Fragment implements Fragment_ForwardComms
{
    /**
     * These three fields are static, so every instance shares them. createFragment must run before
     * onCreateView, which reads mThemePack and, through getClaimHandlerDetails, mClaimRef. A later
     * createFragment call overwrites the values for all instances.
     */
    private static String               mClaimRef;
    private static Fragment_CallBack    mCallback;
    private LinearLayout                mRootView;
    private static ThemePack            mThemePack;
    private TextView                    mTextMessage;
    private TextView                    mTextBottomInfo;
    /**
     * Ratio of the screen width to 1280 pixels; for example, a 1920-pixel-wide display gives 1920
     * / 1280 = 1.5.
     */
    private float                       mScale;

    /**
     * Stores its arguments before building the instance because onCreateView and processNewEvent
     * read them from the static fields rather than from fragment arguments.
     */
    public static Fragment_Help createFragment(Fragment_CallBack callback , ThemePack themePack, String claimRef)
    {
        mClaimRef   = claimRef;
        mCallback   = callback;
        mThemePack  = themePack;

        return new Fragment_Help();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated as a LinearLayout because getClaimHandlerDetails later inserts its contact
        // block into this view at a fixed child index.
        mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_help, container, false);
        mTextMessage = (TextView) mRootView.findViewById(R.id.txtHelpMessage);
        mTextBottomInfo = (TextView) mRootView.findViewById(R.id.txtBottomInfo);


        Context context = mRootView.getContext();

        mScale = context.getResources().getDisplayMetrics().widthPixels / 1280f;

        PackageInfo pInfo;
        // The try exists for getPackageInfo. If that lookup throws, the switch never runs, so
        // neither text view gets its text and the footer styling is skipped. The view is still
        // returned.
        try
        {
            // An ARGB value with alpha 0, which makes the background fully transparent.
            mRootView.setBackgroundColor(0x00000000);

            mTextMessage.setBackgroundColor(0x00000000);
            mTextMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            mTextMessage.setTypeface(mThemePack.mTypeFace);
            mTextMessage.setTextColor(Color.WHITE);
            mTextMessage.setSingleLine(false);

            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Chooses the message and footer by package name. The tig and imperial cases show
            // fixed contact text and skip the database lookup. Every other package, including
            // unknown ones through default, appends the claim handler details. Each footer ends
            // with the installed versionName.
            switch (mRootView.getContext().getPackageName())
            {
                case "com.lanlara.b2c":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Eviid Assist : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;
                case "com.lanlara.b2c.crawford":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Crawford Live : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;
                case "com.lanlara.b2c.crawfordiq":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Crawford IQ Live : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;
                case "com.lanlara.b2c.broadspire":
                    mTextMessage.setText("Please click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("Broadspire Live : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;
                case "com.lanlara.b2c.tig":
                    // The auto-link mask is set before setText because TextView applies linking
                    // when the text is set, so the phone number and email in this message become
                    // tappable.
                    mTextMessage.setAutoLinkMask(Linkify.ALL);
                    mTextMessage.setText("Click on the Avatar to repeat the instructions on how to use the App. If you need further help to complete the information we require, contact us directly on 0300 0000000. \n\nOn occasion it may be necessary to schedule a 'Live Assist' call with you which will involve live streaming of the call and video via the App. This will be organized with you by our engineer.");
                    mTextBottomInfo.setText("\n\nmyProperty Live : " + pInfo.versionName);
                    break;
                case "com.lanlara.b2c.imperial":
                    mTextMessage.setAutoLinkMask(Linkify.ALL);
                    mTextMessage.setText("Click on the Avatar face to repeat instructions on how to use the application. If you wish to contact us directly then you can do so by using the following details:\n\n Telephone: 01000 000000\n\n Email: help@company.example");
                    mTextBottomInfo.setText("LanlaRa B2C : " + pInfo.versionName);
                    break;
                case "com.lanlara.b2c.lv":
                    mTextMessage.setText("Thank you for using LV= assist. Please check your claim details by pressing the your details button. Once you have done this you can take videos and photographs of the damaged areas. Use the photo button or video button to do this. When you are happy that you have provided enough evidence for your claim hit the send button. This will take you to a media library where you can review your photos and videos. When you are happy, you can press and hold the submit button at the top right to submit your claim.\n\nPlease click the Avatar for help using the application. If you wish to get in touch, please use the Live Assist button. You can also contact your claims handler directly using the following information.");
                    mTextBottomInfo.setText("LV= Assist : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;
                case "com.lanlara.b2c.prismassistlite":
                    mTextMessage.setText("If you wish to contact us then you can contact your claims handler directly using the following details:");
                    mTextBottomInfo.setText("Prism Guest : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;
                default:
                    mTextMessage.setText("Click on the Avatar to repeat instructions on how to use the app. If you wish to contact us then please use the 'Live Assist' button to speak to someone direct. You can also contact your claims handler directly using the following details:");
                    mTextBottomInfo.setText("Eviid Assist : " + pInfo.versionName);
                    getClaimHandlerDetails(context);
                    break;
            }
            // Styled after the switch, so the same look applies whatever text was chosen; the
            // alpha of 0.8 makes it slightly faded next to the message.
            mTextBottomInfo.setBackgroundColor(0x00000000);
            mTextBottomInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            mTextBottomInfo.setTypeface(mThemePack.mTypeFace);
            mTextBottomInfo.setTextColor(Color.WHITE);
            mTextBottomInfo.setAlpha(0.8f);
            mTextBottomInfo.setSingleLine(false);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return mRootView;
    }


    /**
     * Opens the database, queries it by the static mClaimRef and reads only the first row of the
     * result. If there is a row, it builds four centred white lines (name, mobile, telephone and
     * email) and inserts them as one vertical block. With no row, nothing is added.
     */
    private void getClaimHandlerDetails(Context context)
    {
        Db_Connector    db          = new Db_Connector(context);
        Cursor          cursor;

        String name     = "";
        String mobile   = "";
        String telephone= "";
        String email    = "";

        db.open();
        // This relies on getClaimHandler returning a non-null cursor.
        cursor = db.getClaimHandler(mClaimRef);

        LinearLayout linLayout  = new LinearLayout(context);
        linLayout.setGravity(Gravity.CENTER);
        linLayout.setOrientation(LinearLayout.VERTICAL);
        // Shifting left by one doubles the padding; for example, an mElementPadding of 8 gives 16
        // pixels above and below the block.
        linLayout.setPadding(0, mThemePack.mElementPadding<<1, 0, mThemePack.mElementPadding<<1);

        // moveToFirst returns false for an empty result, which skips all view building; the cursor
        // and database are still closed below.
        if (cursor.moveToFirst())
        {
            TextView txtName        = new TextView(context);
            TextView txtMobile      = new TextView(context);
            TextView txtTelephone   = new TextView(context);
            TextView txtEmail       = new TextView(context);

            // One LayoutParams object is shared by all four text views, so each wraps its own
            // content.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The column names handler_name, handler_mobile, handler_email and handler_tele must
            // match what getClaimHandler returns, since each value is looked up by name.
            name = cursor.getString(cursor.getColumnIndex("handler_name"));
            txtName.setText("Claim Handler: " + name);
            txtName.setBackgroundColor(0x00000000);
            txtName.setTextColor(Color.WHITE);
            txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            txtName.setTypeface(mThemePack.mTypeFace);
            txtName.setGravity(Gravity.CENTER);
            txtName.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
            txtName.setLayoutParams(lParams);

            txtMobile.setBackgroundColor(0x00000000);
            txtMobile.setTextColor(Color.WHITE);
            txtMobile.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            txtMobile.setTypeface(mThemePack.mTypeFace);
            txtMobile.setGravity(Gravity.CENTER);
            txtMobile.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
            txtMobile.setLayoutParams(lParams);
            // As with the message, the phone mask is set before the text so the number becomes a
            // tappable link; the telephone line below follows the same order.
            txtMobile.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            mobile = cursor.getString(cursor.getColumnIndex("handler_mobile"));
            txtMobile.setText("Mobile: " + mobile);

            txtTelephone.setBackgroundColor(0x00000000);
            txtTelephone.setTextColor(Color.WHITE);
            txtTelephone.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            txtTelephone.setTypeface(mThemePack.mTypeFace);
            txtTelephone.setGravity(Gravity.CENTER);
            txtTelephone.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
            txtTelephone.setLayoutParams(lParams);
            txtTelephone.setAutoLinkMask(Linkify.PHONE_NUMBERS);

            txtEmail.setBackgroundColor(0x00000000);
            txtEmail.setTextColor(Color.WHITE);
            txtEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
            txtEmail.setTypeface(mThemePack.mTypeFace);
            txtEmail.setGravity(Gravity.CENTER);
            txtEmail.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
            txtEmail.setLayoutParams(lParams);
            txtEmail.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            email = cursor.getString(cursor.getColumnIndex("handler_email"));
            txtEmail.setText("Email: " + email);

            telephone = cursor.getString(cursor.getColumnIndex("handler_tele"));
            txtTelephone.setText("Telephone: " + telephone);

            linLayout.addView(txtName);
            linLayout.addView(txtMobile);
            linLayout.addView(txtTelephone);
            linLayout.addView(txtEmail);

            // Index 1 places the block right after the root's first child. The inflated layout
            // must already hold at least one child, or addView throws.
            mRootView.addView(linLayout, 1);
        }

        // Runs on both the found and not-found paths, releasing the cursor before the database
        // connection it came from.
        cursor.close();
        db.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only calls the superclass; this fragment writes nothing of its own into outState.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Returns this fragment as its Fragment_ForwardComms so the host can send it events through
     * processNewEvent.
     */
    public Fragment_ForwardComms getForwardComms()
    {
        return this;
    }

    @Override
    public void processNewEvent(EVENT event)
    {
        // The incoming event is ignored: whatever arrives, this sends SWITCH_FRAGMENT_HELP_BACK
        // through the static callback, which must already have been set by createFragment.
        mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_HELP_BACK);
    }
}
