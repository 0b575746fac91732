/*
 * Tests for the claim login screen and for Login_Processor.parseForResult, run against the local
 * test server. The flow tests enter a claim reference and PIN, then check which activity is on
 * top, which dialog or toast is shown, and what login and auth rows were stored. The
 * parseForResult tests feed hand-built ServiceResult JSON and read back the service, customer and
 * claim-handler rows.
 */
package com.lanlara.b2c.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.AppTest;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.DataManager.Login_Processor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.Phone;

public class LoginTest extends AppTest {

    @Test
    public void newClaimAcceptsTermsAndOpensMainScreen() throws Exception {
        openLogin();
        // A first login with the right PIN shows the Terms & Conditions dialog before anything
        // else.
        enter("CLM1001", "1234");
        assertEquals("Terms & Conditions", ((TextView) phone.find("txtDialogTitle")).getText().toString());

        phone.tap("Accept");

        assertTrue(phone.top() instanceof Activity_B2C);
        Db_Connector db = db();
        Cursor login = db.getCurrentLogin();
        assertTrue(login.moveToFirst());
        assertEquals("CLM1001", login.getString(login.getColumnIndex("claim_ref")));
        login.close();
        Cursor auth = db.getAuth("CLM1001");
        assertTrue(auth.moveToFirst());
        // After accepting, an auth value of 36 characters is stored for the claim.
        assertEquals(36, auth.getString(0).length());
        auth.close();
        db.close();
    }

    @Test
    public void declineStaysOnLogin() throws Exception {
        openLogin();
        enter("CLM1001", "1234");
        // Declining closes the dialog, stays on the login screen and stores no current login.
        phone.tap("Decline");

        assertTrue(phone.top() instanceof Activity_Avatar_Login);
        assertNull(Phone.openDialog());
        assertEquals(0, count(db().getCurrentLogin()));
    }

    @Test
    public void claimLoggedInBeforeGoesStraightOn() throws Exception {
        logIn("CLM1001", "1234");
        phone.tap("Logout");
        assertTrue(phone.top() instanceof Activity_Avatar_Login);
        // After logout the claim reference is kept in the field, so only the PIN has to be typed.
        assertEquals("CLM1001", ((EditText) phone.find("etxReference")).getText().toString());

        phone.type("etxClaimPin", "1234");
        phone.tap("Login");

        // The terms dialog is not shown again for a claim that has accepted it before.
        assertNull(Phone.openDialog());
        assertTrue(phone.top() instanceof Activity_B2C);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        openLogin();
        enter("CLM1001", "9999");

        assertEquals("Wrong claim or PIN please try again", phone.toast());
        assertNull(Phone.openDialog());
        assertTrue(phone.top() instanceof Activity_Avatar_Login);
    }

    @Test
    public void emptyFieldsDoNothingAndEmptyAddressAsksForIt() throws Exception {
        openLogin();
        phone.type("etxClaimPin", "1234");
        // With the reference empty, pressing Login does nothing at all: no dialog and no toast.
        phone.tap("Login");
        assertNull(Phone.openDialog());
        assertNull(phone.toast());

        phone.tap("advancedSettingButton_Frame");
        // The server address is checked only once both the reference and the PIN are filled in.
        phone.type("serverAddress", "");
        phone.tap("Back");
        phone.type("etxReference", "CLM1001");
        phone.tap("Login");
        assertEquals("Please enter server address.", phone.toast());
    }

    @Test
    public void noConnectionClosesTheSpinner() throws Exception {
        openLogin();
        servers.stop();
        enter("CLM1001", "1234");

        // With the server down, the progress dialog must be dismissed and not left open.
        assertNull(Phone.openDialog());
        assertTrue(phone.top() instanceof Activity_Avatar_Login);
    }

    @Test
    public void serverSettingsAreUsedAndKeptForTheNextStart() throws Exception {
        logIn("CLM1001", "1234");
        // Restarting the login activity shows the server address, protocol and secure flag that
        // the last login used.
        phone.start(Activity_Avatar_Login.class.getName());
        phone.tap("advancedSettingButton_Frame");

        assertEquals(servers.address(), ((EditText) phone.find("serverAddress")).getText().toString());
        assertFalse(((CheckBox) phone.find("checkSecure")).isChecked());
        assertEquals("http", ((TextView) phone.find("serverProtocol")).getText().toString());
    }

    @Test
    public void failedResultStoresNothing() throws Exception {
        JSONObject failed = new JSONObject("{\"ServiceResult\":{\"Status\":\"Failed\",\"AuthCode\":\"a\",\"ServiceData\":{},\"ClaimHandler\":{}}}");

        // A "Failed" status returns false even though an AuthCode is present. An empty object also
        // returns false rather than throwing, and neither call stores an auth row.
        assertFalse(Login_Processor.parseForResult(failed, RuntimeEnvironment.getApplication(), "CLM1001"));
        assertFalse(Login_Processor.parseForResult(new JSONObject(), RuntimeEnvironment.getApplication(), "CLM1001"));
        assertEquals(0, count(db().getAuth("CLM1001")));
    }

    @Test
    public void successfulResultStoresClaimData() throws Exception {
        JSONObject result = new JSONObject("{\"ServiceResult\":{\"Status\":\"Successful\",\"AuthCode\":\"auth\","
                + "\"ServiceData\":{\"SdkUsername\":\"u\",\"SdkPassword\":\"p\",\"Server\":\"http://s\",\"StunServer\":\"stun:t\"},"
                + "\"ClaimHandler\":{\"Name\":\"N\",\"Mobile\":\"M\",\"Telephone\":\"T\",\"Email\":\"E\"},"
                + "\"Customer\":{\"Elements\":[{\"Key\":\"Handle\",\"Value\":\"Dr\"},{\"Key\":\"Firstname\",\"Value\":\"Ann\"},{\"Key\":\"Surname\",\"Value\":\"Lee\"}]}}}");

        // The claim reference is passed in separately, so rows are stored under "CLM9" whatever
        // the JSON contains.
        assertTrue(Login_Processor.parseForResult(result, RuntimeEnvironment.getApplication(), "CLM9"));

        Db_Connector db = db();
        Cursor service = db.getServiceData("CLM9");
        assertTrue(service.moveToFirst());
        // Columns are read by position. The service row's order must be username, password,
        // server, stun server, and the handler row's order name, mobile, telephone, email.
        assertEquals("u|p|http://s|stun:t", service.getString(0) + "|" + service.getString(1) + "|" + service.getString(2) + "|" + service.getString(3));
        Cursor customer = db.getCustomer("CLM9");
        assertTrue(customer.moveToFirst());
        assertEquals("Dr Ann Lee", customer.getString(0) + " " + customer.getString(1) + " " + customer.getString(2));
        Cursor handler = db.getClaimHandler("CLM9");
        assertTrue(handler.moveToFirst());
        assertEquals("N|M|T|E", handler.getString(0) + "|" + handler.getString(1) + "|" + handler.getString(2) + "|" + handler.getString(3));
        service.close();
        customer.close();
        handler.close();
    }
}
