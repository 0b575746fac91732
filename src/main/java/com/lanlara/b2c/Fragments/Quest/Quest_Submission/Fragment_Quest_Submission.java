/*
 * Extends the base submission screen so the claim's questionnaires can be picked alongside its
 * media. On view creation it reveals the questionnaire list, gives the media list the remaining
 * height and turns the logo into Back. setupQuestionnaireList ticks each open questionnaire in the
 * database and then builds the list, whose ticks write straight back to the quest rows;
 * refreshQuestionnaires re-reads those rows for the list and the selected count. When the uploader
 * reports completion, each questionnaire that is still open and ticked is marked submitted before
 * the base class handles the state.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemePack;

import java.util.ArrayList;
import java.util.List;

/**
 * The submission screen: the media library's screen with the claim's questionnaires listed above
 * the media. An open questionnaire comes ticked for upload; once the upload completes, the ones
 * sent are locked. The logo shows Back, which returns to the questionnaire.
 */
public class Fragment_Quest_Submission extends Fragment_Quest_Submission2 implements Fragment_ForwardComms
{
    /**
     * Assigns the shared callback, theme and claim ref before the fragment exists, so the newest
     * call decides what every instance uses.
     */
    public static Fragment_Quest_Submission createFragment(Fragment_CallBack callBack, ThemePack themePack, String claimRef)
    {
        mCallback = callBack;
        mThemePack = themePack;
        mClaimRef = claimRef;
        return new Fragment_Quest_Submission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mSubmissionTitle.setText("Select the questionnaire and media to upload, press and hold the ‘Submit’ button when ready");
        mRootView.findViewById(R.id.questsListRecyclerContainer).setVisibility(View.VISIBLE);
        // Height 0 with weight 1 lets the media list fill whatever space the questionnaire list
        // leaves.
        mRootView.findViewById(R.id.mediaListRecyclerContainer).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // processNewEvent answers the press of this Back button.
        mCallback.processNewEvent(Fragment_CallBack.EVENT.LOGO_BUTTON_SET_COMMAND_BACK);
        return view;
    }

    public Fragment_ForwardComms getForwardComms()
    {
        return this;
    }

    @Override
    public void processNewEvent(EVENT event)
    {
        // Only the logo press is handled; it switches back to the questionnaire screen.
        if (event == EVENT.LOGO_BUTTON_PRESSED)
            mCallback.processNewEvent(Fragment_CallBack.EVENT.SWITCH_FRAGMENT_QUESTIONNAIRE);
    }

    @Override
    protected void setupQuestionnaireList()
    {
        // Each open questionnaire (status 0) is ticked whenever this setup runs, so one unticked
        // earlier comes back ticked when the list is built again.
        ContentValues selected = new ContentValues();
        selected.put("upload_selected", 1);
        Db_Connector db = new Db_Connector(mContext);
        db.open();
        for (Media_Record quest : getQuests(db))
        {
            if (quest.getUploadState() == 0)
                db.updateQuest(selected, mClaimRef, quest.getUploadID());
        }
        db.close();

        mQuestsListRecycler = (RecyclerView) mRootView.findViewById(R.id.questsListRecycler);
        mQuestsListRecycler.setLayoutManager(new LinearLayoutManager(mContext));
        // The card's id is the quest row's _id, so the handler finds the row by it and writes by
        // quest id; false gives cards no Remove button.
        mQuestsListAdapter = SelectQuestUpload_ListAdapter.createListAdaptor(getActivity(), getActivity(), mThemePack, new SelectMediaUpload_ListAdapter.MediaListCallback()
        {
            @Override
            public void mediaItemRemoved()
            {
            }

            @Override
            public void mediaItemSelected(int questRowId, boolean bChecked)
            {
                Db_Connector db = new Db_Connector(mContext);
                db.open();
                for (Media_Record quest : getQuests(db))
                {
                    if (quest.getID() == questRowId)
                    {
                        ContentValues values = new ContentValues();
                        values.put("upload_selected", bChecked ? 1 : 0);
                        db.updateQuest(values, mClaimRef, quest.getUploadID());
                    }
                }
                db.close();
                // Re-reading after each tick keeps the list and the count in line with the
                // database.
                refreshQuestionnaires();
            }
        }, false);
        mQuestsListRecycler.setAdapter(mQuestsListAdapter);
        mQuestsListRecycler.setBackgroundColor(mThemePack.mThemeColourVLight);
    }

    /**
     * The claim's questionnaires as list records: the row's id, its quest id as the upload id and
     * its status (1 submitted) as the upload state.
     */
    private List<Media_Record> getQuests(Db_Connector openDb)
    {
        List<Media_Record> quests = new ArrayList<>();
        Cursor cursor = openDb.getQuest(mClaimRef);
        while (cursor.moveToNext())
        {
            Media_Record quest = new Media_Record();
            int status = cursor.getInt(cursor.getColumnIndex("quest_status"));
            quest.setID(cursor.getInt(cursor.getColumnIndex("_id")));
            quest.setUploadID(cursor.getString(cursor.getColumnIndex("quest_id")));
            quest.setTitle(cursor.getString(cursor.getColumnIndex("quest_name")));
            quest.setDescription(status == 1 ? "Submission Complete" : "Ready to submit");
            quest.setUploadState(status);
            quest.setUploadSelected(cursor.getInt(cursor.getColumnIndex("upload_selected")) == 1);
            // A negative media type stops the adapter from loading a thumbnail or opening the
            // viewer for this card.
            quest.setMediaType(-1);
            quests.add(quest);
        }
        cursor.close();
        return quests;
    }

    private void refreshQuestionnaires()
    {
        Db_Connector db = new Db_Connector(mContext);
        db.open();
        List<Media_Record> quests = getQuests(db);
        db.close();
        mQuestsListAdapter.setNewData(quests);

        // Counts only open, ticked rows; 2 ticked rows of which 1 is submitted shows "1
        // Questionnaire selected".
        int selected = 0;
        for (Media_Record quest : quests)
        {
            if (quest.getUploadSelected() && quest.getUploadState() == 0)
                selected++;
        }
        mQuestionnairesSelected.setText(selected == 0 ? "No Questionnaires selected" : selected == 1 ? "1 Questionnaire selected" : selected + " Questionnaires selected");
    }

    @Override
    protected void refreshLists()
    {
        // Base lists first, then the questionnaire list and its count.
        super.refreshLists();
        refreshQuestionnaires();
    }

    @Override
    protected int getSelectedForUploadCount(Db_Connector connector)
    {
        // Adds open, ticked questionnaires to the base class's count, opening and closing the
        // connector around this read.
        int count = super.getSelectedForUploadCount(connector);
        connector.open();
        for (Media_Record quest : getQuests(connector))
        {
            if (quest.getUploadSelected() && quest.getUploadState() == 0)
                count++;
        }
        connector.close();
        return count;
    }

    @Override
    protected void onUploadStateChanged(Activity_Quest_Uploader.UPLOADER_STATES state)
    {
        // Only a complete pass locks questionnaires; this method changes nothing for any other
        // state.
        if (state == Activity_Quest_Uploader.UPLOADER_STATES.STATE_COMPLETE)
        {
            Db_Connector db = new Db_Connector(mContext);
            db.open();
            // Rows are read and the connection closed before locking, because
            // completeAndLockQuestionnaireRecord opens its own.
            List<Media_Record> quests = getQuests(db);
            db.close();
            for (Media_Record quest : quests)
            {
                if (quest.getUploadSelected() && quest.getUploadState() == 0)
                    completeAndLockQuestionnaireRecord(quest.getUploadID());
            }
        }
        // Base handling runs after the locking.
        super.onUploadStateChanged(state);
    }

    /**
     * Marks the questionnaire submitted (quest_status 1), which locks it.
     */
    @Override
    protected void completeAndLockQuestionnaireRecord(final String questRecordGuid)
    {
        ContentValues values = new ContentValues();
        values.put("quest_status", 1);
        values.put("upload_selected", 0);
        Db_Connector db = new Db_Connector(mContext);
        db.open();
        db.updateQuest(values, mClaimRef, questRecordGuid);
        db.close();
    }
}
