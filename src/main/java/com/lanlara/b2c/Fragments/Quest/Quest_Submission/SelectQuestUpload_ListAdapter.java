package com.lanlara.b2c.Fragments.Quest.Quest_Submission;

import android.app.Activity;

import com.lanlara.b2c.Theme.ThemePack;

/**
 * Cards of the claim's questionnaires with a tick for upload, given as records whose ID is the
 * questionnaire row's and whose media type is negative.
 */
public class SelectQuestUpload_ListAdapter extends SelectMediaUpload_ListAdapter {

    private SelectQuestUpload_ListAdapter(Activity activity, ThemePack themePack, MediaListCallback callback, boolean allowRemove) {
        super(activity, themePack, callback, allowRemove);
    }

    public static SelectQuestUpload_ListAdapter createListAdaptor(Activity activity, Activity launchActivity, ThemePack themePack, MediaListCallback callback, boolean allowRemove) {
        return new SelectQuestUpload_ListAdapter(launchActivity, themePack, callback, allowRemove);
    }
}
