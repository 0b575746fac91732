/*
 * Defines what a fragment can ask of the activity hosting it. One event type covers switching
 * fragments, changing the logo button's command, launching visits or captures, zooming a virtual
 * visit and logging out. An overload passes a view rectangle along with the event, and a separate
 * hook reports that the submit button was pressed.
 */
package com.lanlara.b2c.Fragments;

import android.graphics.Rect;

/**
 * What a fragment asks of the activity that hosts it.
 */
public interface Fragment_CallBack
{
    enum EVENT
    {
        SWITCH_FRAGMENT_HOME,
        SWITCH_FRAGMENT_QUESTIONNAIRE,
        SWITCH_FRAGMENT_QUESTIONNAIRE_SUBMISSION,
        SWITCH_FRAGMENT_LIBRARY,
        SWITCH_FRAGMENT_MESSAGES,
        SWITCH_FRAGMENT_STATUS,
        SWITCH_FRAGMENT_HELP,
        SWITCH_FRAGMENT_HELP_BACK,
        LOGO_BUTTON_SET_COMMAND_BACK,
        LOGO_BUTTON_SET_COMMAND_SUBMIT,
        LOGO_BUTTON_SET_COMMAND_DEFAULT,
        LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE,
        LAUNCH_VIRTUAL_VISIT,
        LAUNCH_CAPTURE_PHOTO,
        LAUNCH_CAPTURE_VIDEO,
        LAUNCH_LIVE_ASSIST,
        LOG_OUT,
        VIRTUAL_VISIT_ZOOM
    }

    void processNewEvent(EVENT event);

    /**
     * Same event channel as the one-argument form, with a view rectangle handed over alongside the
     * event.
     */
    void processNewEvent(EVENT event, Rect viewPortRect);

    void submitButtonPressedCallBack();
}
