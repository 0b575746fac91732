package com.lanlara.b2c.Login.DataManager;

import android.content.ContentValues;
import android.content.Context;

import com.lanlara.b2c.Database.Db_Connector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the claims server's login reply and keeps what later screens need for the claim: the
 * auth code, the service account, the customer and the claim handler.
 */
public class Login_Processor {

    public static final String STATUS_SUCCESSFUL = "Successful";

    /**
     * True when the reply's ServiceResult has the status "Successful"; only then is anything
     * stored.
     */
    public static boolean parseForResult(JSONObject response, Context context, String claimRef) {
        JSONObject result = response == null ? null : response.optJSONObject("ServiceResult");
        if (result == null || !STATUS_SUCCESSFUL.equals(result.optString("Status")))
            return false;

        JSONObject service = result.optJSONObject("ServiceData");
        JSONObject handler = result.optJSONObject("ClaimHandler");
        if (service == null || handler == null)
            return false;

        ContentValues values = new ContentValues();
        values.put("claim_ref", claimRef);
        values.put("auth_code", result.optString("AuthCode"));
        values.put("sdk_username", service.optString("SdkUsername"));
        values.put("sdk_password", service.optString("SdkPassword"));
        values.put("server", service.optString("Server"));
        values.put("stun_server", service.optString("StunServer"));
        values.put("handler_name", handler.optString("Name"));
        values.put("handler_mobile", handler.optString("Mobile"));
        values.put("handler_tele", handler.optString("Telephone"));
        values.put("handler_email", handler.optString("Email"));

        Db_Connector connector = new Db_Connector(context);
        connector.open();
        connector.insertOrReplaceClaim(values);
        parseCustomer(result.optJSONObject("Customer"), connector, context, claimRef);
        connector.close();
        return true;
    }

    /**
     * Writes the customer's title, first name and surname from the object's Elements array of
     * {Key, Label, Value}, keyed Handle, Firstname and Surname. A null connector means one is
     * opened here; a given one must be open and stays open.
     */
    public static void parseCustomer(JSONObject customer, Db_Connector openConnector, Context context, String claimRef) {
        JSONArray elements = customer == null ? null : customer.optJSONArray("Elements");
        if (elements == null)
            return;

        ContentValues values = new ContentValues();
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            switch (element.optString("Key")) {
                case "Handle":
                    values.put("customer_title", element.optString("Value"));
                    break;
                case "Firstname":
                    values.put("customer_firstname", element.optString("Value"));
                    break;
                case "Surname":
                    values.put("customer_surname", element.optString("Value"));
                    break;
            }
        }

        Db_Connector connector = openConnector != null ? openConnector : new Db_Connector(context);
        if (openConnector == null)
            connector.open();
        connector.updateCustomer(values, claimRef);
        if (openConnector == null)
            connector.close();
    }
}
