/*
 * Fetches a claim's questionnaire as JSON with a Volley GET and writes it into the local database
 * before reporting back. getInitialQuestionnaire builds the URL from the stored server address
 * plus the encoded claim reference and auth code. On a good response, storeQuestionnaire inserts
 * the questionnaire row, then its list group items, then each sub-section with its elements, and
 * finally each section with its elements. A section's status comes from how many of its elements
 * storeElements counts as outstanding. The callback then receives either the questionnaire JSON
 * once it is stored, or an error message.
 */
package com.lanlara.b2c.Fragments.Quest.Quest.DataManager;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the claim's questionnaire from the claims server the login used and stores its
 * sections, elements, list groups and sub-section definitions.
 */
public class Quest_Connector {

    /**
     * Path appended to the server address read from SecurePreferences.
     */
    private static final String WEBSERVICE_GET_QUESTIONNAIRE = "/B2CService.svc/GetQuestionnaire";

    private final Context mContext;

    public Quest_Connector(Context context) {
        mContext = context;
    }

    /**
     * details holds the claim reference and the auth code the login returned.
     */
    public void getInitialQuestionnaire(final Quest_Callback_Interface callback, final String[] details) {
        String url;
        try {
            // details[0] is the claim reference and details[1] the auth code; both are URL-encoded
            // so characters such as & or spaces cannot break the query string. If no server
            // address is stored, the empty default leaves a URL that is only the path.
            url = new SecurePreferences(mContext).getString("inet_server_addr", "") + WEBSERVICE_GET_QUESTIONNAIRE
                    + "?c=" + URLEncoder.encode(details[0], "UTF-8") + "&a=" + URLEncoder.encode(details[1], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is reached only in principle;
            // it still returns early so no request is made.
            callback.error(e.getLocalizedMessage());
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject result = response.optJSONObject("ServiceResult");
                        JSONObject quest = result == null ? null : result.optJSONObject("Questionnaire");
                        // If ServiceResult is missing, a fixed message is reported. If
                        // ServiceResult exists but holds no Questionnaire, its Message field is
                        // passed on, or a fallback text when there is none.
                        if (quest == null) {
                            callback.error(result == null ? "Invalid server response." : result.optString("Message", "Questionnaire not available."));
                            return;
                        }
                        try {
                            // Storing runs before questionAvailable, so the rows are already
                            // written when the callback runs. A JSONException from a required key
                            // inside storeQuestionnaire skips questionAvailable and is reported
                            // through error instead.
                            storeQuestionnaire(quest, details[0]);
                            callback.questionAvailable(quest.toString());
                        } catch (JSONException e) {
                            callback.error(e.getLocalizedMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as a timeout, an HTTP error status or no network,
                // reaches the caller as this same message.
                callback.error("Connection Error. Please check internet connection.");
            }
        });
        // 10 000 ms timeout with one retry, using Volley's default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A new request queue is created on each call.
        Volley.newRequestQueue(mContext).add(request);
    }

    private void storeQuestionnaire(JSONObject quest, String claimRef) throws JSONException {
        // QuestId is required: getString throws if it is missing, and the exception ends up in
        // onResponse's catch before anything is written.
        String questId = quest.getString("QuestId");
        Db_Connector db = new Db_Connector(mContext);
        db.open();

        // One ContentValues object is reused for the questionnaire, list group and sub-section
        // rows, and it is cleared before each new row.
        ContentValues values = new ContentValues();
        values.put("claim_ref", claimRef);
        values.put("quest_id", questId);
        values.put("quest_name", quest.optString("Name"));
        values.put("quest_status", quest.optInt("Status", 0));
        db.insertNewQuest(values);

        JSONArray groups = quest.optJSONArray("ListGroups");
        // ListGroups is optional. Each item becomes one row holding the claim, the group name and
        // the item's key and name, so a group with 3 items gives 3 rows.
        for (int g = 0; groups != null && g < groups.length(); g++) {
            JSONObject group = groups.getJSONObject(g);
            JSONArray items = group.getJSONArray("Items");
            for (int i = 0; i < items.length(); i++) {
                values.clear();
                values.put("claim_ref", claimRef);
                values.put("list_group", group.getString("Group"));
                values.put("item_key", items.getJSONObject(i).getString("Key"));
                values.put("item_name", items.getJSONObject(i).getString("Name"));
                db.insertNewQuest_ListGroupItem(values);
            }
        }

        JSONArray subSections = quest.optJSONArray("SubSections");
        for (int s = 0; subSections != null && s < subSections.length(); s++) {
            JSONObject subSection = subSections.getJSONObject(s);
            values.clear();
            values.put("claim_ref", claimRef);
            values.put("section", subSection.getString("SubSection"));
            values.put("section_name", subSection.optString("Name"));
            // The row id returned by this insert becomes sect_id for the sub-section's elements,
            // which are stored with parent type SUBSECTION.
            int subSectionId = db.insertNewQuest_SubSection(values);
            storeElements(db, subSection.getJSONArray("Elements"), claimRef, questId, subSection.getString("SubSection"), Db_Connector.PARENT_TYPE_SUBSECTION, subSectionId, subSections);
        }

        // Sections is required. Each section's elements are stored first so that the outstanding
        // count is known when the section row is written; section elements get sect_id 0.
        JSONArray sections = quest.getJSONArray("Sections");
        for (int s = 0; s < sections.length(); s++) {
            JSONObject section = sections.getJSONObject(s);
            JSONArray elements = section.getJSONArray("Elements");
            int outstanding = storeElements(db, elements, claimRef, questId, section.getString("Section"), Db_Connector.PARENT_TYPE_SECTION, 0, subSections);
            values.clear();
            values.put("claim_ref", claimRef);
            values.put("quest_id", questId);
            values.put("section", section.getString("Section"));
            values.put("section_name", section.optString("Name"));
            values.put("section_inst", section.optString("Instructions"));
            // The status is 1 if any element is outstanding, otherwise 2 if some element is
            // required, otherwise 0. For example, one required element with value "x" plus one
            // optional element gives outstanding 0 and hasRequired true, so the status is 2; with
            // no required elements the status is 0.
            values.put("section_status", outstanding > 0 ? 1 : hasRequired(elements) ? 2 : 0);
            db.insertNewQuest_Section(values);
        }
        db.close();
    }

    /**
     * Stores the elements and returns how many are left to answer. A required element without a
     * value is outstanding (status 1); so is a SubSection that is required, or that is not
     * repeatable and whose definition has required elements.
     */
    private static int storeElements(Db_Connector db, JSONArray elements, String claimRef, String questId, String section, int parentType, int sectId, JSONArray subSections) throws JSONException {
        int outstanding = 0;
        for (int e = 0; e < elements.length(); e++) {
            JSONObject element = elements.getJSONObject(e);
            String type = element.getString("Type");
            // Only a value whose string form is exactly "true" counts, so both a JSON boolean true
            // and the string "true" match.
            boolean required = "true".equals(element.optString("Required"));
            // isNull is true both for a missing key and for JSON null, so either case is stored as
            // SQL null rather than as text.
            String value = element.isNull("Value") ? null : element.optString("Value");

            boolean open;
            if (type.equals("SubSection"))
                open = required || (!"true".equals(element.optString("Repeatable")) && hasRequired(definitionOf(element.optString("SubSection"), subSections)));
            else
                open = required && (value == null || value.length() == 0);
            if (open)
                outstanding++;

            ContentValues values = new ContentValues();
            values.put("claim_ref", claimRef);
            values.put("element_quest_id", questId);
            values.put("element", element.getString("Element"));
            values.put("element_type", type);
            values.put("element_title", element.optString("Title"));
            values.put("element_section", section);
            // ParentId defaults to 0 when missing.
            values.put("element_parent_id", element.optInt("ParentId"));
            // A SubSection names the sub-section it repeats where other types name their list group.
            values.put("element_list_group", element.optString(type.equals("SubSection") ? "SubSection" : "ListGroup"));
            values.put("element_instructions", element.optString("Instructions"));
            values.put("element_is_required", required ? "true" : "false");
            values.put("element_media_options", element.optString("MediaOptions"));
            values.put("element_format_type", element.isNull("Format") ? null : element.optString("Format"));
            // Repeatable is stored as the string "false" when the key is missing.
            values.put("element_repeatable", element.optString("Repeatable", "false"));
            values.put("element_default_value", element.isNull("Default") ? null : element.optString("Default"));
            values.put("element_values", value);
            // Uses the same codes as the section status: 1 for outstanding and 2 for everything
            // else.
            values.put("element_status", open ? 1 : 2);
            values.put("element_readonly", element.optInt("ReadOnly", 0));
            // parentType together with sectId ties the element either to a sub-section row,
            // through that row's id, or to a section, through 0.
            values.put("parent_type", parentType);
            values.put("sect_id", sectId);
            db.insertNewQuest_Element(values);
        }
        return outstanding;
    }

    /**
     * Returns the Elements of the first definition whose SubSection key matches. If nothing
     * matches, or subSections is null, it returns an empty array, for which hasRequired gives
     * false.
     */
    private static JSONArray definitionOf(String subSection, JSONArray subSections) {
        for (int s = 0; subSections != null && s < subSections.length(); s++) {
            JSONObject definition = subSections.optJSONObject(s);
            if (definition.optString("SubSection").equals(subSection))
                return definition.optJSONArray("Elements");
        }
        return new JSONArray();
    }

    /**
     * Uses the same exact "true" match as storeElements, and returns false for an empty array.
     */
    private static boolean hasRequired(JSONArray elements) {
        for (int e = 0; e < elements.length(); e++) {
            if ("true".equals(elements.optJSONObject(e).optString("Required")))
                return true;
        }
        return false;
    }
}
