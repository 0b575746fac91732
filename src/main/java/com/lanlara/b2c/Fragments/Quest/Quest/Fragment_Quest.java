/*
 * Shows the questionnaire for one claim as a list of section cards. When the view is created, it
 * reads the claim's quest row to see whether the questionnaire was already submitted, loads the
 * claim's section rows into Section_Record objects and passes them to Quest_ViewManager, which
 * builds the cards. The callback, theme and claim reference live in static fields that
 * createFragment sets, so every instance shares them and createFragment must run before
 * onCreateView. The host forwards button events through processNewEvent, and onPause saves the
 * sections' answers through the view manager.
 */
package com.lanlara.b2c.Fragments.Quest.Quest;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Questionnaire.Section_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Quest extends Fragment implements Fragment_ForwardComms
{
    public final static String CLAIM_REF = "LANLARA_B2C_CR";

    private Activity mActivity;
    private Context mContext;

    /**
     * Set to true only when the first quest row for the claim has quest_status 1; a missing row
     * leaves it false.
     */
    private boolean mSubmissionComplete;

    /**
     * These three statics are written by createFragment and read by every instance, so creating a
     * second fragment replaces the values the first one uses.
     */
    private static ThemePack mThemePack;
    private static Fragment_CallBack mCallback;

    private Db_Connector mDBCon;

    private Quest_Connector mQuestionConnector;

    private static String mClaimRef;

    /**
     * Screen size divided by a 1280-pixel reference on the longer side; for example, a 1920x1080
     * landscape screen gives 1.5 and a 720x1280 portrait screen gives 1.0.
     */
    private float mScale;

    private boolean bLandscape;

    private LinearLayout vQuestionList;
    private RelativeLayout mRootView;

    private Quest_ViewManager mQuestLayoutManager;

    /**
     * Stores the arguments statically instead of in a Bundle, then returns a bare instance.
     */
    public static Fragment_Quest createFragment(Fragment_CallBack callback, ThemePack theme_pack, String claimRef)
    {
        mClaimRef = claimRef;
        mCallback = callback;
        mThemePack = theme_pack;
        return new Fragment_Quest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_questionnaire, container, false);

        mDBCon = new Db_Connector(mRootView.getContext());
        mRootView.setGravity(Gravity.CENTER);
        mActivity = getActivity();
        mContext = mRootView.getContext();
        mSubmissionComplete = false;

        // The connection is opened and closed around each query, and getQuestions reopens it
        // afterwards.
        mDBCon.open();
        Cursor cursor = mDBCon.getQuest(mClaimRef);

        // Only the first row is checked, so duplicate quest rows for a claim are ignored.
        if (cursor.moveToFirst())
        {
            final int nStatus = cursor.getInt(cursor.getColumnIndex("quest_status"));

            if (nStatus == 1)
                mSubmissionComplete = true;
        }

        cursor.close();
        mDBCon.close();

        DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();

        if (displaymetrics.widthPixels > displaymetrics.heightPixels)
        {
            mScale = displaymetrics.widthPixels / 1280f;
            bLandscape = true;
        }
        else
        {
            mScale = displaymetrics.heightPixels / 1280f;
            bLandscape = false;
        }

        vQuestionList = (LinearLayout) mRootView.findViewById(R.id.cardList);
        ScrollView vScroller = (ScrollView) mRootView.findViewById(R.id.layoutScroller);

        // The scroller is passed so the manager can adjust the scroll position when one expanded
        // section replaces another.
        mQuestLayoutManager = new Quest_ViewManager(mContext, vQuestionList, vScroller, mCallback, mClaimRef);
        // Runs synchronously on the UI thread; initialize ends in validateClaim, which already
        // sends a logo-button command to the host.
        getQuestions();

        // Sent after getQuestions, so for a submitted claim the submission-complete command is the
        // last one the host receives.
        if (mSubmissionComplete)
        {
            mCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE);
            mRootView.setEnabled(false);
        }

        return mRootView;
    }

    /**
     * Turns every section row of the claim into a record in cursor order; an empty cursor yields
     * an empty list, so no cards are built. The connection is closed before initialize, which
     * opens its own connector for validation.
     */
    private void getQuestions()
    {
        mDBCon.open();
        Cursor cursor = mDBCon.getAllQuest_Sections(mClaimRef);

        List<Section_Record> questionList = new ArrayList<Section_Record>();

        if (cursor.moveToFirst())
        {
            do
            {
                Section_Record questRecord = new Section_Record();

                questRecord.setID(cursor.getInt(cursor.getColumnIndex("_id")));
                questRecord.setClaimRef(cursor.getString(cursor.getColumnIndex("claim_ref")));
                questRecord.setQuestID(cursor.getString(cursor.getColumnIndex("quest_id")));
                questRecord.setSection(cursor.getString(cursor.getColumnIndex("section")));
                questRecord.setSectionInstructions(cursor.getString(cursor.getColumnIndex("section_inst")));
                questRecord.setSectionName(cursor.getString(cursor.getColumnIndex("section_name")));
                questRecord.setState(cursor.getInt(cursor.getColumnIndex("section_status")));

                questionList.add(questRecord);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        mDBCon.close();
        mQuestLayoutManager.initialize(questionList, mThemePack, mSubmissionComplete);
    }

    /**
     * From Honeycomb on, execute() runs tasks one after another on a single thread, so
     * executeOnExecutor with the thread pool lets this load run in parallel with other tasks.
     */
    private void getQuestionsAsync()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
             new getQuestionRecords().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new getQuestionRecords().execute();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds the same record list as getQuestions, but in doInBackground and with its own
     * connector made from getActivity() when the task is constructed.
     */
    private class getQuestionRecords extends AsyncTask<Object, Object, List<Section_Record>>
    {
        Db_Connector dbConnector = new Db_Connector(getActivity());

        @Override
        protected List<Section_Record> doInBackground(Object... params)
        {
            dbConnector.open();
            Cursor cursor = dbConnector.getAllQuest_Sections(mClaimRef);

            List<Section_Record> questionList = new ArrayList<Section_Record>();

            if (cursor.moveToFirst())
            {
                do
                {
                    Section_Record questRecord = new Section_Record();

                    questRecord.setID(cursor.getInt(cursor.getColumnIndex("_id")));
                    questRecord.setClaimRef(cursor.getString(cursor.getColumnIndex("claim_ref")));
                    questRecord.setQuestID(cursor.getString(cursor.getColumnIndex("quest_id")));
                    questRecord.setSection(cursor.getString(cursor.getColumnIndex("section")));
                    questRecord.setSectionInstructions(cursor.getString(cursor.getColumnIndex("section_inst")));
                    questRecord.setSectionName(cursor.getString(cursor.getColumnIndex("section_name")));
                    questRecord.setState(cursor.getInt(cursor.getColumnIndex("section_status")));

                    questionList.add(questRecord);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
            dbConnector.close();
            return questionList;
        }

        @Override
        protected void onPostExecute(List<Section_Record> result)
        {
        }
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

    /**
     * A logo press acts only when the view manager reports the claim valid: it saves every section
     * and then asks the host to switch to the submission fragment. An invalid claim or a missing
     * manager does nothing. A woman-button press replays the expanded section's sequence, and
     * other events are ignored.
     */
    @Override
    public void processNewEvent(EVENT eEvent)
    {
        switch (eEvent)
        {
            case LOGO_BUTTON_PRESSED:

                if (mQuestLayoutManager != null && mQuestLayoutManager.isClaimValid())
                {
                    if (mQuestLayoutManager != null)
                        mQuestLayoutManager.saveDetails();

                    mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE_SUBMISSION);
                    return;
                }
                break;

            case WOMAN_BUTTON_PRESSED:

                if (mQuestLayoutManager != null)
                    mQuestLayoutManager.replayAvatarSectionSequence();
                break;
        }
    }

    @Override
    public void onPause()
    {
        // The manager is null if onCreateView has not run, so there is nothing to save.
        if (mQuestLayoutManager != null)
            mQuestLayoutManager.saveDetails();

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
     * Lets the host hold this fragment as the interface it forwards events to.
     */
    public Fragment_ForwardComms getForwardComms()
    {
        return this;
    }
}
