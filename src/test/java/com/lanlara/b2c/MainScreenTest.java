/*
 * Tests for the main screen shown after login. They check the questionnaire and customer data
 * synced on first start, and that a later start does not fetch again. They also cover reopening
 * the last screen, logging out on a failed sync, the help screen, and logging out through the
 * Logout button or Back on home.
 */
package com.lanlara.b2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.Activity_Avatar_Login;

import org.junit.Test;

public class MainScreenTest extends AppTest {

    @Test
    public void firstStartSyncsQuestionnaireAndShowsHome() throws Exception {
        logIn("CLM1001", "1234");

        for (String button : new String[]{"Your Details", "Photo", "Video", "Logout", "Send"})
            assertTrue(phone.find(button).isShown());
        Db_Connector db = db();
        Cursor quest = db.getQuest("CLM1001");
        assertTrue(quest.moveToFirst());
        assertEquals("Q-HOME-1", quest.getString(quest.getColumnIndex("quest_id")));
        assertEquals(0, quest.getInt(quest.getColumnIndex("quest_status")));
        quest.close();
        // The synced fixture has three sections, and PersonalDetails has three elements under
        // parent id 3.
        assertEquals(3, count(db.getAllQuest_Sections("CLM1001")));
        assertEquals(3, count(db.getQuest_ElementsForSectionWithParentId("PersonalDetails", "CLM1001", 3)));
        Cursor customer = db.getCustomer("CLM1001");
        assertTrue(customer.moveToFirst());
        assertEquals("Mr John Smith", customer.getString(0) + " " + customer.getString(1) + " " + customer.getString(2));
        customer.close();
        db.close();
    }

    @Test
    public void laterStartDoesNotFetchAgain() throws Exception {
        logIn("CLM1001", "1234");
        // Starting the activity again must not add rows: the quest and section counts stay at 1
        // and 3.
        phone.start(Activity_B2C.class.getName());

        assertTrue(phone.top() instanceof Activity_B2C);
        assertEquals(1, count(db().getQuest("CLM1001")));
        assertEquals(3, count(db().getAllQuest_Sections("CLM1001")));
    }

    @Test
    public void loggingInAgainReopensTheScreenShownLast() throws Exception {
        logIn("CLM1001", "1234");
        // "Your Details" is the last screen shown, so a fresh login must return to the section
        // list ("The Incident") and not to home.
        phone.tap("Your Details");
        phone.start(Activity_Avatar_Login.class.getName());
        phone.type("etxClaimPin", "1234");
        phone.tap("Login");

        assertTrue(phone.top() instanceof Activity_B2C);
        assertTrue(phone.shows("The Incident"));
    }

    @Test
    public void failedSyncLogsOut() throws Exception {
        openLogin();
        enter("CLM1001", "1234");
        // The server is stopped after the PIN is accepted but before the terms are. The sync that
        // follows Accept fails, which logs the user out with a toast.
        servers.stop();
        phone.tap("Accept");

        assertTrue(phone.top() instanceof Activity_Avatar_Login);
        assertEquals("(Auto Logout) Connection Error. Please check internet connection.", phone.toast());
    }

    @Test
    public void helpShowsHandlerAndBackReturns() throws Exception {
        logIn("CLM1001", "1234");
        phone.tap("Help");

        assertTrue(((TextView) phone.find("txtHelpMessage")).getText().toString().startsWith("Please click the Avatar"));
        assertEquals("Eviid Assist : 1.0", ((TextView) phone.find("txtBottomInfo")).getText().toString());
        assertTrue(phone.find("Claim Handler: Alice Brown").isShown());
        assertTrue(phone.find("Email: alice.brown@claims.example").isShown());

        phone.back();
        assertTrue(phone.find("Your Details").isShown());

        phone.tap("Help");
        // Leaving and returning while help is open must still let Back return to home without
        // logging out.
        phone.away();
        phone.back();
        assertTrue(phone.find("Your Details").isShown());
        assertEquals(1, count(db().getCurrentLogin()));
    }

    @Test
    public void logoutClearsLoginAndShowsLoginScreen() throws Exception {
        logIn("CLM1001", "1234");
        phone.tap("Logout");

        assertTrue(phone.top() instanceof Activity_Avatar_Login);
        assertEquals(0, count(db().getCurrentLogin()));
    }

    @Test
    public void backOnHomeLogsOut() throws Exception {
        logIn("CLM1001", "1234");
        // Back on the home screen clears the current login and finishes the activity.
        phone.back();

        assertEquals(0, count(db().getCurrentLogin()));
        assertTrue(phone.top() == null || phone.top().isFinishing());
    }
}
