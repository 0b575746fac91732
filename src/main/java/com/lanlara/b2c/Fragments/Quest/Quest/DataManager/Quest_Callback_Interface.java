package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import org.json.JSONException;

/**
 * Outcome of a questionnaire download made through Quest_Connector.
 */
public interface Quest_Callback_Interface {

    void questionAvailable(String questJSON) throws JSONException;

    void error(String theError);
}
