/*
 * Shows a screen where the user picks media items stored against one claim reference and then
 * long-presses a generated Submit button to hand that selection to the uploader activity.
 * createFragment puts the callback, theme and claim reference into static fields, so it must run
 * before onCreateView, which reads them. onCreateView loads the stored service settings, styles
 * the header and the two count labels, builds a two-column media grid and hides the questionnaire
 * list container. Each onResume and each item removal reloads the media list in a background task
 * on the serial executor, then redraws the selection count from the database. Upload outcomes come
 * back through onUploadStateChanged, which shows a toast for each handled state.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.util.List;

public class Fragment_Quest_Submission2 extends Fragment
{
    /**
     * Service user name and password are read from secure preferences by getServiceData. A missing
     * key gives an empty string.
     */
    private String mUserName;
    private String mPassword;
    /**
     * Static, so every instance shares it and the last getServiceData call decides its value. It
     * is "invalid" when no database name is stored.
     */
    private static String mDBName;
    /**
     * Static claim reference that scopes every media query and the uploader launch. Calling
     * createFragment again replaces it for any instance that still exists.
     */
    protected static String mClaimRef;
    private String mUploadUrl;
    protected static ThemePack mThemePack;
    protected LinearLayout mRootView;
    protected Context mContext;
    /**
     * Set in onCreateView from the display's pixel size before generateSubmitSVGButton reads it to
     * choose the button label layout.
     */
    private boolean bLandscape;
    private LinearLayout mSubmissionTitleLayout;
    protected TextView mSubmissionTitle;
    private TextView mSubmitButton;
    private Animation mFlashingAnimation;
    protected static Fragment_CallBack mCallback;

    protected SelectQuestUpload_ListAdapter mQuestsListAdapter;
    protected RecyclerView mQuestsListRecycler;
    private SelectMediaUpload_ListAdapter mMediaListAdaptor;
    private RecyclerView mMediaListRecycler;
    private TextView mMediaSelected;
    protected TextView mQuestionnairesSelected;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the three arguments into static fields rather than a Bundle and returns a new
     * fragment. Nothing else in the fragment sets mThemePack, so onCreateView fails if this has
     * not run first.
     */
    public static Fragment_Quest_Submission2 createFragment(Fragment_CallBack callBack, ThemePack themePack, String claimRef)
    {
        mCallback = callBack;
        mThemePack = themePack;
        mClaimRef = claimRef;
        return new Fragment_Quest_Submission2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflater is told not to attach to the container because the fragment system adds the
        // returned view itself. mContext comes from this root view, so it exists before
        // getServiceData needs it.
        mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_quest_submission, container, false);
        mContext = mRootView.getContext();
        getServiceData();
        mRootView.setGravity(Gravity.CENTER);
        mRootView.setPadding(mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding,mThemePack.mElementPadding);
        mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button_subtle);
 
        //---------------------------------
        // Create submission header
        //---------------------------------
        mSubmissionTitleLayout = (LinearLayout) mRootView.findViewById(R.id.topTitleLayout);
        mSubmissionTitle = (TextView) mRootView.findViewById(R.id.txtSubmissionTitle);
        mSubmissionTitle.setTypeface(mThemePack.mTypeFace, Typeface.BOLD_ITALIC);
        mSubmissionTitle.setTextColor(mThemePack.mTextColourLight);
        mSubmissionTitle.setPadding(mThemePack.mElementPaddingSmall,mThemePack.mElementPaddingSmall,mThemePack.mElementPadding,mThemePack.mElementPaddingSmall);
        mSubmissionTitle.setBackgroundColor(mThemePack.mThemeColourVLight);
        mSubmissionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,mThemePack.mFontSizeNormal);
        mSubmissionTitle.setSingleLine(false);
        LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.setMargins(0,0,0,mThemePack.mElementPadding);
        mSubmissionTitle.setLayoutParams(params);
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Compares raw pixel sizes. For example, 1920 by 1080 gives landscape, and a square screen
        // counts as portrait. This has to run before generateSubmitSVGButton is called below.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels)
            bLandscape =true;
        else
            bLandscape = false;

        mSubmissionTitleLayout.addView(generateSubmitSVGButton(mContext));
        mSubmissionTitle.setAlpha(0.0f);
        mSubmissionTitle.animate()
                .setDuration(1000)
                .setStartDelay(500)
                .alpha(1.0f)
                .alphaBy(1.0f)
                .setInterpolator(new DecelerateInterpolator())
                .start();


        //---------------------------------------------------------
        // Setup list of Questionnaires
        //---------------------------------------------------------
        setupQuestionnaireList();

        //---------------------------------------------------------
        // Setup list of Media
        //---------------------------------------------------------
        setupMediaList();

        mMediaSelected = (TextView)mRootView.findViewById(R.id.txtMediaSelected);
        mMediaSelected.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        // The vertical padding is half the small padding. A shift right by one turns 10 px into 5
        // px, and an odd value rounds down.
        mMediaSelected.setPadding(mThemePack.mElementPadding, mThemePack.mElementPaddingSmall >> 1, mThemePack.mElementPadding, mThemePack.mElementPaddingSmall >> 1);
        mMediaSelected.setTypeface(mThemePack.mTypeFace);
        mMediaSelected.setBackgroundColor(mThemePack.mThemeColour);
        mMediaSelected.setTextColor(mThemePack.mTextColourSilver);
        mMediaSelected.setGravity(Gravity.CENTER);

        mQuestionnairesSelected = (TextView)mRootView.findViewById(R.id.txtQuestionnairesSelected);
        mQuestionnairesSelected.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        mQuestionnairesSelected.setPadding(mThemePack.mElementPadding, mThemePack.mElementPaddingSmall >> 1, mThemePack.mElementPadding, mThemePack.mElementPaddingSmall >> 1);
        mQuestionnairesSelected.setTypeface(mThemePack.mTypeFace);
        mQuestionnairesSelected.setBackgroundColor(mThemePack.mThemeColour);
        mQuestionnairesSelected.setTextColor(mThemePack.mTextColourSilver);
        mQuestionnairesSelected.setGravity(Gravity.CENTER);

        LinearLayout questsListContainer = (LinearLayout)mRootView.findViewById(R.id.questsListRecyclerContainer);
        LinearLayout mediaListContainer = (LinearLayout)mRootView.findViewById(R.id.mediaListRecyclerContainer);

        // The title is always set to the media-only instruction, whatever setupQuestionnaireList
        // did.
        mSubmissionTitle.setText("Select media to upload, press and hold the ‘Submit’ button when ready");

        LinearLayout.LayoutParams fullSizeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The questionnaire container is removed from layout, so the media container, given
        // MATCH_PARENT params, takes the whole space.
        questsListContainer.setVisibility(View.GONE);
        mediaListContainer.setLayoutParams(fullSizeParams);
        mSubmissionTitle.setGravity(Gravity.CENTER);

        return mRootView;
    }

    protected void completeAndLockQuestionnaireRecord(final String questRecordGuid)
    {

    }

    protected void setupQuestionnaireList()
    {

    }

    private void setupMediaList()
    {
        mMediaListRecycler = (RecyclerView) mRootView.findViewById(R.id.mediaListRecycler);
        final GridLayoutManager layoutManager;
        // Both branches build the same vertical grid with two columns, so orientation does not
        // change the column count.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(mContext, 2);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        } else {
            layoutManager = new GridLayoutManager(mContext, 2);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        }
        mMediaListRecycler.setLayoutManager(layoutManager);
        mMediaListRecycler.setItemAnimator(new DefaultItemAnimator());
        mMediaListAdaptor = SelectMediaUpload_ListAdapter.createListAdaptor(this.getActivity(), this.getActivity(), mThemePack, new SelectMediaUpload_ListAdapter.MediaListCallback() {
            @Override
            public void mediaItemRemoved()
            {
                // A removal reloads the whole media list rather than patching the adapter. The
                // serial executor queues this behind any reload already running.
                new getMedia().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

            @Override
            public void mediaItemSelected(int bookmarkId, boolean bChecked)
            {
                Db_Connector dbConnector = new Db_Connector(mContext);
                // The selection flag is written first, so the count read next already includes
                // this tap.
                dbConnector.selectMediaForUpload(bookmarkId,bChecked);
                //---------------------------------------------
                // Get feedback for user
                int nMediaSelectionCount = dbConnector.getSelectedMediaForUploadCount(mClaimRef);
                //---------------------------------------------
                // Show user the current selection count
                mMediaSelected.setAlpha(0.5f);
                // The count picks the label. 0 or below gives "No Media items selected" in silver,
                // 1 gives the singular text, and 3 gives "3 Media items and bookmarks selected" in
                // the light colour.
                if(nMediaSelectionCount <= 0)
                {
                    mMediaSelected.setText("No Media items selected");
                    mMediaSelected.setTextColor(mThemePack.mTextColourSilver);
                }
                else if (nMediaSelectionCount == 1)
                {
                    mMediaSelected.setText("1 Media item selected");
                    mMediaSelected.setTextColor(mThemePack.mTextColourLight);
                }
                else
                {
                    mMediaSelected.setText(nMediaSelectionCount + " Media items and bookmarks selected");
                    mMediaSelected.setTextColor(mThemePack.mTextColourLight);
                }
                // The label drops to half alpha above and fades back to full over 500 ms, which
                // marks each change.
                mMediaSelected.animate()
                        .setDuration(500)
                        .alphaBy(0.5f)
                        .alpha(1.0f)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();

            }
        }, true);
        mMediaListRecycler.setAdapter(mMediaListAdaptor);
        mMediaListRecycler.setBackgroundColor(mThemePack.mThemeColourVLight);
    }

    public boolean getServiceData()
    {
        // A new SecurePreferences is built from mContext on every call, so mContext must be set
        // first.
        SharedPreferences securePreferences = new SecurePreferences(mContext);

        //--------------------------------------------------
        // Service credentials
        mUserName = securePreferences.getString("inet_user", "");
        mPassword = securePreferences.getString("inet_password", "");

        //--------------------------------------------------
        // Web upload end point
        //--------------------------------------------------
        mUploadUrl  = securePreferences.getString("protocol","") + securePreferences.getString("inet_server_addr","");
        mDBName     = securePreferences.getString("lanlara_current_dbname", "invalid");

        // The method returns false on every path, and onCreateView ignores the result.
        return false;
    }

    private View generateSubmitSVGButton(Context context)
    {
        //---------------------------------------------------------------
        // Dynamically build the submit button view
        //---------------------------------------------------------------
        LinearLayout generatedLayout = new LinearLayout(context);
        generatedLayout.setOrientation(LinearLayout.VERTICAL);

        //---------------------------------------------------------------
        // Submit button text view
        mSubmitButton = new TextView(mContext);
        LinearLayout.LayoutParams params;
        // Both branches use the same params and margins. Landscape keeps the label on one line,
        // and portrait splits it over two lines with a newline.
        if(bLandscape)
        {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mSubmitButton.setText("Submit (Hold)");
            params.setMargins(mThemePack.mElementPadding, 0, 0, mThemePack.mElementPadding);
            mSubmitButton.setSingleLine(true);
        }
        else
        {    
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mSubmitButton.setText("Submit\n(Hold)");
            params.setMargins(mThemePack.mElementPadding,0, 0,mThemePack.mElementPadding);
            mSubmitButton.setSingleLine(false);
        }

        generatedLayout.setLayoutParams(params);
        generatedLayout.setGravity(Gravity.CENTER);
        generatedLayout.setBackgroundColor(mThemePack.mThemeColourDark);
        mSubmitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        mSubmitButton.setBackground(getResources().getDrawable(R.drawable.button_background));
        mSubmitButton.setTextColor(mThemePack.mTextColourLight);
        mSubmitButton.setTypeface(mThemePack.mTypeFaceButton, Typeface.BOLD);
        mSubmitButton.setGravity(Gravity.CENTER);
        mSubmitButton.setPadding(mThemePack.mElementPadding,mThemePack.mElementPaddingSmall,mThemePack.mElementPadding,mThemePack.mElementPaddingSmall);

        // The long-press listener is attached to the wrapping layout, not to the inner text view.
        generatedLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                mThemePack.animateButtonView(v);
                Db_Connector dbConnector = new Db_Connector(mContext);
                // The count comes through an overridable method, so a subclass can add its own
                // items to the total.
                int mediaToUploadCount = getSelectedForUploadCount(dbConnector);
                // Only a count of exactly zero blocks the launch and shows a toast. Any other
                // value opens the uploader with the static claim reference.
                if(mediaToUploadCount == 0)
                {
                    StaticPopups.showToastMessage("No Forms or Case Media selected.", mContext, mThemePack, Toast.LENGTH_LONG);
                }
                else
                {
                    Activity_Quest_Uploader.launch(   mContext, mClaimRef,
                            mThemePack,
                            new Activity_Quest_Uploader.Uploader_CallBack() {
                                @Override
                                public void uploadStateChanged(Activity_Quest_Uploader.UPLOADER_STATES state) {
                                    onUploadStateChanged(state);
                                }
                            }
                    );
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
      });

        //---------------------------------
        // Add views to main layout
        generatedLayout.addView(mSubmitButton);

        return generatedLayout;
    }

    /**
     * The media selected for upload; the submission screen adds its questionnaires.
     */
    protected int getSelectedForUploadCount(Db_Connector connector)
    {
        // The base version counts only media selected for the current claim reference.
        return connector.getSelectedMediaForUploadCount(mClaimRef);
    }

    protected void onUploadStateChanged(Activity_Quest_Uploader.UPLOADER_STATES state)
    {
        // The switch has no default, so any state not listed here does nothing. Each listed state
        // resets the flashing animation with a 1000 ms start offset and shows its own long toast.
        switch (state) {
            case STATE_COMPLETE:
                mFlashingAnimation.reset();
                mFlashingAnimation.setStartOffset(1000);
                StaticPopups.showToastMessage("Questionnaire Submission Complete.", mContext, mThemePack, Toast.LENGTH_LONG);
                break;
           case STATE_SUBMISSION_FAILED:
                StaticPopups.showToastMessage("Questionnaire Validation Failed.", mContext, mThemePack, Toast.LENGTH_LONG);
                mFlashingAnimation.reset();
                mFlashingAnimation.setStartOffset(1000);
                break;
            case STATE_USER_STOP_REQUEST:
                mFlashingAnimation.reset();
                mFlashingAnimation.setStartOffset(1000);
                StaticPopups.showToastMessage("Upload cancelled.", mContext, mThemePack, Toast.LENGTH_LONG);
                break;
            case STATE_MEDIA_ITEM_FAIL:
                mFlashingAnimation.reset();
                mFlashingAnimation.setStartOffset(1000);
                StaticPopups.showToastMessage("Failed to upload media. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG);
                break;
            case STATE_NETWORK_ERROR:
                StaticPopups.showToastMessage("Network Error. Please check connection.", mContext, mThemePack, Toast.LENGTH_LONG);
                mFlashingAnimation.reset();
                mFlashingAnimation.setStartOffset(1000);
                break;
        }
    }

    /**
     * Called from onResume, so the list and the count are reloaded each time the fragment comes
     * back to the foreground. Reloads run one after another, so the one started last is shown.
     */
    protected void refreshLists()
    {
        new getMedia().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Loads the claim's media off the UI thread and then fills the adapter and the count label on
     * the UI thread.
     */
    private class getMedia extends AsyncTask<Object, Object, List<Media_Record>>
    {
        /**
         * The connector is built when the task is constructed on the calling thread, using the
         * mContext in place at that moment.
         */
        Db_Connector questObjectConnector = new Db_Connector(mContext);

        @Override
        protected List<Media_Record> doInBackground(Object... objects)
        {
            // Runs on a background thread and asks for the claim's media without bookmarks.
            return questObjectConnector.getMediaWithoutBookmarks(mClaimRef);
        }

        @Override
        protected void onPostExecute(List<Media_Record> bookmarkRecords)
        {
            //---------------------------------------------
            // Get feedback for user
            mMediaSelected.setAlpha(0.5f);
            // A null result and an empty list are treated the same way. Both fall to the else
            // branch, which clears the adapter and shows "No Media items found".
            if (bookmarkRecords != null && bookmarkRecords.size() > 0)
            {
                //---------------------------------------------
                // Show list
                mMediaListAdaptor.setNewData(bookmarkRecords);
                //---------------------------------------------
                // Get feedback for user
                Db_Connector dbConnector = new Db_Connector(mContext);
                // This count query runs inside onPostExecute, on the UI thread, after the new data
                // has been given to the adapter.
                int nMediaSelectionCount = dbConnector.getSelectedMediaForUploadCount(mClaimRef);
                //---------------------------------------------
                // Show user the current selection count
                if(nMediaSelectionCount <= 0)
                {
                    mMediaSelected.setText("No Media items selected");
                    mMediaSelected.setTextColor(mThemePack.mTextColourSilver);
                }
                else if (nMediaSelectionCount == 1)
                {
                    mMediaSelected.setText("1 Media item selected");
                    mMediaSelected.setTextColor(mThemePack.mTextColourLight);
                }
                else
                {
                    mMediaSelected.setText(nMediaSelectionCount + " Media items and bookmarks selected");
                    mMediaSelected.setTextColor(mThemePack.mTextColourLight);
                }
            }
            else
            {
                //---------------------------------------------
                // Show user a message to say there's no Media available
                mMediaListAdaptor.setNewData(null);
                mMediaSelected.setText("No Media items found");
                mMediaSelected.setTextColor(mThemePack.mTextColourSilver);
            }
            mMediaSelected.animate()
                    .setDuration(500)
                    .alphaBy(0.5f)
                    .alpha(1.0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloading here means that selections changed elsewhere, such as after returning from the
        // uploader, show up when the fragment resumes.
        refreshLists();
    }

}
