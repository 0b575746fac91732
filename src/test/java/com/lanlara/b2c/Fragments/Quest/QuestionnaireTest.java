/*
 * End-to-end tests of the claim questionnaire, driven through the simulated phone after logging in
 * as CLM1001 with PIN 1234. Each test taps or types on the questionnaire screens, then compares
 * the section status cards on screen with the element rows read back through element(section,
 * element). Across these tests an element status of "1" goes with a required answer that is still
 * missing, and "2" goes with an answered one. The last test shows that with location turned off
 * the questionnaire is not opened and an alert dialog appears instead.
 */
package com.lanlara.b2c.Fragments.Quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.lanlara.b2c.AppTest;

import org.junit.Test;

import host.Phone;

public class QuestionnaireTest extends AppTest {

    /**
     * Reads the status text ("Complete" or "Required") of the section card at the given position,
     * so card(2) is the second section's card.
     */
    private String card(int index) {
        return ((TextView) phone.find("txtSectionStatus@" + index)).getText().toString();
    }

    /**
     * Ends on the section list of the questionnaire. Tests that then tap "Your Details" again are
     * toggling or reopening that screen.
     */
    private void openDetails() throws Exception {
        logIn("CLM1001", "1234");
        phone.tap("Your Details");
    }

    @Test
    public void everyElementTypeTakesItsAnswerAndTheSectionCompletes() throws Exception {
        openDetails();
        assertEquals("Complete", card(1));
        assertEquals("Required", card(2));
        phone.tap("The Incident");

        // The date and time are entered through their pickers, and "txtSave" confirms the time
        // picker before the next field is touched.
        phone.tap("Date of the incident>ImageView");
        phone.type("datePicker", "2026-12-01");
        phone.tap("Time of the incident>ImageView");
        phone.type("timePicker", "09:05");
        phone.tap("txtSave");
        phone.type("Type of damage>Spinner", "Fire");
        phone.type("What happened?>EditText", "Pipe burst");
        phone.tap("Yes");
        phone.tap("Kitchen");
        phone.tap("Bathroom");
        phone.tap("I confirm these details are correct>CheckBox");

        assertTrue(phone.find("01-12-2026").isShown());
        assertTrue(phone.find("09:05").isShown());
        assertEquals("Complete", card(2));

        // Going back first means the database reads below see everything the form has written.
        phone.back();
        assertEquals("20261201", element("Incident", "IncidentDate")[0]);
        assertEquals("09:05", element("Incident", "IncidentTime")[0]);
        // Choice answers are stored as codes, not labels: "Fire" is saved as "2", "Yes" as "Y",
        // and the two ticked rooms as "K,T", joined by a comma.
        assertEquals("2", element("Incident", "DamageType")[0]);
        assertEquals("Pipe burst", element("Incident", "Description")[0]);
        assertEquals("Y", element("Incident", "PoliceInformed")[0]);
        assertEquals("K,T", element("Incident", "Rooms")[0]);
        assertEquals("1", element("Incident", "Confirm")[0]);

        // Reopening the section checks that answers are reloaded from storage: the text, the
        // ticked room and the Complete card.
        phone.tap("Your Details");
        phone.tap("The Incident");
        assertTrue(phone.find("Pipe burst").isShown());
        assertTrue(phone.find("Kitchen>CheckBox").isShown());
        assertTrue(((android.widget.CheckBox) phone.find("Kitchen>CheckBox")).isChecked());
        assertEquals("Complete", card(2));
    }

    @Test
    public void clearingARequiredAnswerMakesItRequiredAgain() throws Exception {
        openDetails();
        phone.tap("Your Details");

        // Typing an empty string clears the surname. Its status drops to "1" and the whole section
        // card turns back to Required.
        phone.type("Surname>EditText", "");
        assertEquals("1", element("PersonalDetails", "Surname")[1]);
        assertEquals("Required", card(1));
        // The required marker is expected to be fully opaque while the answer is missing.
        assertEquals(1f, phone.find("*required@3").getAlpha(), 0f);

        phone.type("Surname>EditText", "Smythe");
        assertEquals("2", element("PersonalDetails", "Surname")[1]);
        assertEquals("Smythe", element("PersonalDetails", "Surname")[0]);
        assertEquals("Complete", card(1));
    }

    @Test
    public void listsAreRequiredUntilSomethingIsChosen() throws Exception {
        openDetails();
        phone.tap("The Incident");

        // Ticking a list entry answers the element, and unticking the only entry makes it required
        // again. In the same way, choosing "-" in the spinner counts as no choice.
        phone.tap("Lounge");
        assertEquals("2", element("Incident", "Rooms")[1]);
        phone.tap("Lounge");
        assertEquals("1", element("Incident", "Rooms")[1]);
        phone.type("Type of damage>Spinner", "-");
        assertEquals("1", element("Incident", "DamageType")[1]);
        phone.type("Type of damage>Spinner", "Storm");
        assertEquals("2", element("Incident", "DamageType")[1]);
    }

    @Test
    public void repeatedSubSectionIsAddedAnsweredAndRemoved() throws Exception {
        openDetails();
        phone.tap("Evidence");
        // Index 2 of the element row holds the id that the repeated-sub-section queries below take
        // as an int.
        String witnesses = element("Evidence", "Witnesses")[2];
        assertEquals("2", element("Evidence", "Witnesses")[1]);

        // Adding an empty witness makes the whole element required again until the new witness's
        // name is filled in.
        phone.tap("Add");
        assertTrue(phone.find("Witness : One").isShown());
        assertEquals("1", element("Evidence", "Witnesses")[1]);
        assertEquals(1, count(db().getQuest_RepeatedSubSections(Integer.parseInt(witnesses), "CLM1001")));

        phone.type("Witness name>EditText", "Pat Jones");
        assertEquals("2", element("Evidence", "Witnesses")[1]);

        phone.tap("Add");
        assertTrue(phone.find("Witness : Two").isShown());
        assertEquals("1", element("Evidence", "Witnesses")[1]);

        // Holding the second Remove deletes that witness. One sub-section and one required-element
        // row remain, and its label is gone from the screen.
        phone.hold("Remove (Hold)@2");
        assertEquals(1, count(db().getQuest_RepeatedSubSections(Integer.parseInt(witnesses), "CLM1001")));
        assertEquals(1, count(db().getQuestAll_RepeatedSubSectionElements_Required(Integer.parseInt(witnesses), "CLM1001")));
        assertFalse(phone.shows("Witness : Two"));

        // An empty witness added and left unanswered keeps the element at "1" after leaving and
        // reopening. Removing it brings the element back to "2", because the only witness left is
        // answered.
        phone.tap("Add");
        phone.back();
        phone.tap("Your Details");
        phone.tap("Evidence");
        assertEquals("1", element("Evidence", "Witnesses")[1]);
        phone.hold("Remove (Hold)@2");
        assertEquals("2", element("Evidence", "Witnesses")[1]);
    }

    @Test
    public void logoTurnsIntoSubmitOnceNothingRequiredIsLeft() throws Exception {
        logIn("CLM1001", "1234");
        // Every required answer except the damage photos is given, so Submit must not appear until
        // photographDamage adds them.
        answer("IncidentDate", "20261201", "DamageType", "2", "Description", "Pipe burst", "PoliceInformed", "Y", "Rooms", "K", "Confirm", "1");
        phone.tap("Your Details");
        assertFalse(phone.screen().contains("\"Submit\""));

        photographDamage();
        phone.back();
        phone.tap("Your Details");
        phone.tap("Evidence");

        assertTrue(phone.screen().contains("\"Submit\""));
    }

    @Test
    public void locationOffKeepsTheQuestionnaireShut() throws Exception {
        logIn("CLM1001", "1234");
        phone.setLocation(false);
        phone.tap("Your Details");

        // Phone.openDialog() returns the dialog currently shown; its message view must carry the
        // location warning.
        assertEquals("Location Not Enabled", ((TextView) Phone.openDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(Phone.openDialog() instanceof AlertDialog);
    }
}
