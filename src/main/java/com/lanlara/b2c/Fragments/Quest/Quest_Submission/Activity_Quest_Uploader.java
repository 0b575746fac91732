/*
 * Runs one upload pass for a claim as a fixed sequence. launch stores the theme and callback
 * statically and starts the activity with the claim ref. onCreate reads the server account from
 * secure preferences and loads the claim's auth code, its open ticked questionnaires and its
 * ticked media from the database. sendNextQuestionnaire posts one questionnaire at a time and
 * calls itself after each success; when the queue is empty, uploadNextMedia uploads the media by
 * index, moving on from the success callback. Completion, stop, a failed submission or item and a
 * network error each go through end, which reports one state and finishes.
 */
package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.lanlara.b2c.Capture.upload.VRAFUploader;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Database.Records.Media_Record;
import com.lanlara.b2c.Helpers.WebCallHelper;
import com.lanlara.b2c.Helpers.WebCallHelperCallback;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Theme.ThemePack;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends what the claim has selected for upload: the answers of each selected open questionnaire,
 * then each ticked media file in chunks. It shows the progress, can be stopped, marks each media
 * item sent, and reports its end state to the caller before it finishes.
 */
public class Activity_Quest_Uploader extends Activity {

    /**
     * End states passed to the callback; STATE_MEDIA_ITEM_FAIL is chosen when the server still
     * answers after a media item fails, and STATE_NETWORK_ERROR when it doesn't or a questionnaire
     * post errors.
     */
    public enum UPLOADER_STATES {
        STATE_COMPLETE,
        STATE_SUBMISSION_FAILED,
        STATE_USER_STOP_REQUEST,
        STATE_MEDIA_ITEM_FAIL,
        STATE_NETWORK_ERROR
    }

    /**
     * Receives the state from end just before the activity finishes.
     */
    public interface Uploader_CallBack {
        void uploadStateChanged(UPLOADER_STATES state);
    }

    /**
     * Intent extra key carrying the claim ref from launch to onCreate.
     */
    private static final String CLAIM_REF = "uploader_claim_ref";
    /**
     * Appended to the stored server address for each questionnaire POST.
     */
    private static final String WEBSERVICE_SUBMIT_QUESTIONNAIRE = "/B2CService.svc/SubmitQuestionnaire";

    /**
     * Static like the other screens' launch values, so the newest launch sets them.
     */
    private static ThemePack mThemePack;
    /**
     * Set by launch and read by end, so the state goes to whichever caller launched most recently.
     */
    private static Uploader_CallBack mCallBack;

    private String mClaimRef;
    private String mServer;
    private String mUserName;
    private String mPassword;
    private String mAuthCode;
    /**
     * Questionnaire ids still to send; sendNextQuestionnaire removes the head before posting, so
     * the list shrinks to empty and then media upload begins.
     */
    private final List<String> mQuests = new ArrayList<>();
    /**
     * Media records ticked for upload, walked in order by mMediaIndex.
     */
    private final List<Media_Record> mMedia = new ArrayList<>();
    /**
     * Moves on only after a success is written to the database; with 3 items it runs 0, 1, 2, and
     * reaching 3 ends with STATE_COMPLETE.
     */
    private int mMediaIndex;
    /**
     * Current item's uploader, kept so Stop and Back can stop it; null while questionnaires are
     * being sent.
     */
    private VRAFUploader mUploader;
    /**
     * Makes end run once, so a stop followed by a late upload callback can't report twice or
     * finish twice.
     */
    private boolean mFinished;
    private TextView mProgress;

    /**
     * The statics are set before the activity starts because onCreate reads mThemePack straight
     * away.
     */
    public static void launch(Context context, String claimRef, ThemePack themePack, Uploader_CallBack callBack) {
        mThemePack = themePack;
        mCallBack = callBack;
        Intent intent = new Intent(context, Activity_Quest_Uploader.class);
        intent.putExtra(CLAIM_REF, claimRef);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest_uploader);
        findViewById(R.id.uploaderLayout).setBackgroundColor(mThemePack.mThemeColourDark);
        TextView title = (TextView) findViewById(R.id.txtUploadTitle);
        mProgress = (TextView) findViewById(R.id.txtUploadProgress);
        TextView stop = (TextView) findViewById(R.id.btnStopUpload);
        // Gives the title, progress and stop views the same colour, font, pixel size and padding.
        for (TextView text : new TextView[]{title, mProgress, stop}) {
            text.setTextColor(mThemePack.mTextColourLight);
            text.setTypeface(mThemePack.mTypeFace);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
            text.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
        }
        stop.setBackgroundColor(mThemePack.mThemeColour);
        title.setText("Uploading");
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mThemePack.animateButtonView(v);
                // Stops any media upload in progress, then ends; if the uploader still reports
                // afterwards, end's guard drops it.
                if (mUploader != null)
                    mUploader.stop();
                end(UPLOADER_STATES.STATE_USER_STOP_REQUEST);
            }
        });

        // Server address and account for the chunked upload; each is empty when unset.
        mClaimRef = getIntent().getStringExtra(CLAIM_REF);
        SharedPreferences prefs = new SecurePreferences(this);
        mServer = prefs.getString("inet_server_addr", "");
        mUserName = prefs.getString("inet_user", "");
        mPassword = prefs.getString("inet_password", "");

        Db_Connector db = new Db_Connector(this);
        db.open();
        // The auth code goes into every questionnaire submission and stays null if the claim has
        // no auth row.
        Cursor cursor = db.getAuth(mClaimRef);
        if (cursor.moveToFirst())
            mAuthCode = cursor.getString(cursor.getColumnIndex("auth_code"));
        cursor.close();
        cursor = db.getQuest(mClaimRef);
        while (cursor.moveToNext()) {
            // Only questionnaires still open (status 0) and ticked for upload (1) are queued.
            if (cursor.getInt(cursor.getColumnIndex("quest_status")) == 0 && cursor.getInt(cursor.getColumnIndex("upload_selected")) == 1)
                mQuests.add(cursor.getString(cursor.getColumnIndex("quest_id")));
        }
        cursor.close();
        db.close();
        for (Media_Record record : db.getMediaWithoutBookmarks(mClaimRef)) {
            if (record.getUploadSelected())
                mMedia.add(record);
        }

        // Starts the chain: questionnaires first, then media.
        sendNextQuestionnaire();
    }

    /**
     * On a reply whose ServiceResult Status is Successful it recurses for the next questionnaire.
     * A reply that isn't JSON or lacks that object leaves result null and fails the submission. An
     * empty queue hands control to media upload.
     */
    private void sendNextQuestionnaire() {
        if (mQuests.isEmpty()) {
            uploadNextMedia();
            return;
        }
        mProgress.setText("Sending questionnaire..");
        // Removing before posting means a failed questionnaire is not sent again in this pass.
        final String questId = mQuests.remove(0);
        JSONObject submission;
        try {
            submission = getAnswers(questId);
        } catch (JSONException e) {
            end(UPLOADER_STATES.STATE_SUBMISSION_FAILED);
            return;
        }
        WebCallHelper.postToURL(mServer + WEBSERVICE_SUBMIT_QUESTIONNAIRE, submission, new WebCallHelperCallback() {
            @Override
            public void serverResponse(String response) {
                JSONObject result = null;
                try {
                    result = new JSONObject(response).optJSONObject("ServiceResult");
                } catch (JSONException ignored) {
                }
                if (result != null && "Successful".equals(result.optString("Status")))
                    sendNextQuestionnaire();
                else
                    end(UPLOADER_STATES.STATE_SUBMISSION_FAILED);
            }

            @Override
            public void error(String message) {
                // A transport error ends the whole pass as a network error, media included.
                end(UPLOADER_STATES.STATE_NETWORK_ERROR);
            }
        }, this);
    }

    /**
     * Every answer of the claim: the sections' elements and those of the repeated sub-sections,
     * the latter with the id of their instance.
     */
    private JSONObject getAnswers(String questId) throws JSONException {
        JSONArray answers = new JSONArray();
        Db_Connector db = new Db_Connector(this);
        db.open();
        Cursor cursor = db.getQuest_Answers(mClaimRef);
        while (cursor.moveToNext()) {
            JSONObject answer = new JSONObject();
            answer.put("Element", cursor.getString(cursor.getColumnIndex("element")));
            answer.put("Type", cursor.getString(cursor.getColumnIndex("element_type")));
            answer.put("Section", cursor.getString(cursor.getColumnIndex("element_section")));
            answer.put("Value", cursor.getString(cursor.getColumnIndex("element_values")));
            answer.put("ParentElementId", cursor.getInt(cursor.getColumnIndex("parent_element_id")));
            // Answers outside repeated sub-sections send 0 as their instance.
            answer.put("Instance", cursor.getInt(cursor.getColumnIndex("parent_type")) == Db_Connector.PARENT_TYPE_REPEATED ? cursor.getInt(cursor.getColumnIndex("sect_id")) : 0);
            answer.put("Id", cursor.getInt(cursor.getColumnIndex("_id")));
            answers.put(answer);
        }
        cursor.close();
        db.close();

        // Envelope of claim ref, auth code, quest id and the answer array.
        JSONObject submission = new JSONObject();
        submission.put("ClaimRef", mClaimRef);
        submission.put("AuthCode", mAuthCode);
        submission.put("QuestId", questId);
        submission.put("Answers", answers);
        return submission;
    }

    /**
     * Uploads the item at mMediaIndex, or reports STATE_COMPLETE once the index passes the end.
     * With no ticked media, that happens straight after the questionnaires.
     */
    private void uploadNextMedia() {
        if (mMediaIndex >= mMedia.size()) {
            end(UPLOADER_STATES.STATE_COMPLETE);
            return;
        }
        final Media_Record record = mMedia.get(mMediaIndex);
        // For example, index 0 of 4 items gives "Uploading 1 of 4", reused as the prefix of each
        // progress line.
        final String itemText = "Uploading " + (mMediaIndex + 1) + " of " + mMedia.size();
        mProgress.setText(itemText);
        // A fresh uploader per item replaces mUploader, so Stop reaches the current one.
        mUploader = new VRAFUploader(mServer);
        mUploader.setListener(new VRAFUploader.VRAFUploaderListener() {
            // Latest video code from the progress callbacks, saved as the item's upload_id on
            // success; it stays null if no progress arrived first.
            private String mVideoCode;

            @Override
            public void onUploadProgress(float progress, String timeRemaining, int lastCompleteChunk, String videoCode) {
                mVideoCode = videoCode;
                // Progress is cut to a whole percent, so 42.7 shows 42%, with the time remaining
                // on a second line.
                mProgress.setText(itemText + ": " + (int) progress + "%\n" + timeRemaining);
            }

            @Override
            public void onUploadSuccess() {
                // Unticks the item, marks it uploaded and stores its server code before moving on,
                // so items already sent stay recorded if a later one fails.
                ContentValues values = new ContentValues();
                values.put("upload_selected", 0);
                values.put("upload_state", 1);
                values.put("upload_id", mVideoCode);
                Db_Connector db = new Db_Connector(Activity_Quest_Uploader.this);
                db.open();
                db.updateMedia(values, record.getID());
                db.close();
                mMediaIndex++;
                uploadNextMedia();
            }

            @Override
            public void onUploadFail(String msg) {
                // Probes the server off the main thread to choose between item failure and network
                // error.
                failed();
            }

            @Override
            public void onUploadCancelled() {
                end(UPLOADER_STATES.STATE_USER_STOP_REQUEST);
            }

            @Override
            public void onUploadResetUpload() {
            }
        });
        try {
            // Sends the claim ref and the bare file name, both URL-encoded; a path ending in
            // "photo 1.jpg" sends fn=photo+1.jpg.
            String startQuery = "c=" + URLEncoder.encode(mClaimRef, "UTF-8") + "&fn=" + URLEncoder.encode(new File(record.getFilename()).getName(), "UTF-8");
            mUploader.uploadFile(mUserName, mPassword, record.getFilename(), startQuery, null, VRAFUploader.DEFAULT_CHUNK_SIZE, -1);
        } catch (java.io.UnsupportedEncodingException e) {
            failed();
        }
    }

    /**
     * A failed item is a network error when the server can't be reached at all.
     */
    private void failed() {
        // Bound to the main looper, so end runs on the UI thread after the probe.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reachable;
                try {
                    // Any response code counts as reachable; any exception, such as no connection
                    // within 5000 ms or a malformed address, counts as unreachable.
                    HttpURLConnection connection = (HttpURLConnection) new URL(mServer).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.getResponseCode();
                    connection.disconnect();
                    reachable = true;
                } catch (Exception e) {
                    reachable = false;
                }
                final UPLOADER_STATES state = reachable ? UPLOADER_STATES.STATE_MEDIA_ITEM_FAIL : UPLOADER_STATES.STATE_NETWORK_ERROR;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        end(state);
                    }
                });
            }
        }).start();
    }

    /**
     * Reports the state once and finishes; later calls return at once.
     */
    private void end(UPLOADER_STATES state) {
        if (mFinished)
            return;
        mFinished = true;
        mCallBack.uploadStateChanged(state);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mUploader != null)
            mUploader.stop();
        end(UPLOADER_STATES.STATE_USER_STOP_REQUEST);
    }
}
