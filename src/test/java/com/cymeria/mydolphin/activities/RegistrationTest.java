/*
 * Drives the registration form through the test phone and checks both the screens and the Parse
 * user records on the backend. Each test opens the form by launching the app and accepting the
 * terms. It then fills in the e-mail and name fields and waits for the robot list or an error. The
 * address is built per test instance, so each test creates and looks up only its own user.
 * restartProcess between steps checks what the app keeps from one start to the next.
 */
package com.cymeria.mydolphin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cymeria.mydolphin.AppTestBase;
import com.cymeria.mydolphin.model.RegistrationManager;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RegistrationTest extends AppTestBase {

    /**
     * System.nanoTime makes the address differ between runs, so usersOnServer finds only the user
     * this test made.
     */
    private final String email = "reg" + System.nanoTime() + "@example.com";

    private void openForm() {
        phone.launch();
        runUntil("the terms", () -> showing(TermsActivity.class), 40);
        tap("Accept");
        // Accepting the terms must lead straight to the form, since the helpers below type into it
        // without waiting.
        assertTrue(phone.screen().contains("button: Submit"));
    }

    private void submit(String name) {
        phone.type("email_edit", email);
        phone.type("name_edit", name);
        tap("Submit");
    }

    private void submitAndWaitForRobotList(String name) {
        submit(name);
        runUntil("the robot list", () -> showing(MainActivity.class), 30);
    }

    /**
     * Queries the backend directly, so the results show what was saved rather than what the app
     * displays; the username looked up is the e-mail address.
     */
    private List<ParseUser> usersOnServer(String username) throws ParseException {
        return ParseUser.getQuery().whereEqualTo("username", username).find();
    }

    @Test
    public void registersANewUserWhoLaterGoesStraightToTheRobotList() throws ParseException {
        openForm();
        tap("newsletter_checkbox");
        assertTrue(phone.screen().contains("[newsletter_checkbox] [x]"));
        phone.analytics();
        submitAndWaitForRobotList("Ann Diver");
        assertTrue(phone.analytics().toString().contains("action=submit registration"));
        ParseUser user = usersOnServer(email).get(0);
        assertEquals("Ann Diver", user.getString("Name"));
        assertEquals("cymeria", user.getString("Brand"));
        assertTrue(user.getBoolean("AcceptTerms"));
        assertTrue(user.getBoolean("NewsLetter"));
        // AcceptDate must lie within five minutes (5 * 60_000 = 300000 ms) of the test's clock, on
        // either side.
        assertTrue(Math.abs(user.getDate("AcceptDate").getTime() - System.currentTimeMillis()) < 5 * 60_000);

        restartProcess();
        phone.launch();
        runUntil("the robot list", () -> showing(MainActivity.class), 30);

        // the form re-opened for the same e-mail logs in and updates that user
        List<Boolean> closed = new ArrayList<>();
        // The callback's values are collected so the test can check that it ran exactly once, with
        // true.
        RegistrationManager.getInstance().launchRegistrationForm(phone.current(), closed::add);
        runUntil("the form", () -> showing(RegistrationActivity.class), 30);
        submitAndWaitForRobotList("Ann Swimmer");
        List<ParseUser> users = usersOnServer(email);
        // One user, not two: the second submit for the same e-mail updates the existing record.
        assertEquals(1, users.size());
        assertEquals("Ann Swimmer", users.get(0).getString("Name"));
        assertEquals(List.of(true), closed);

        // on another phone, knowing the e-mail does not open the account
        restartProcess();
        // With no session left, launch shows the form again, and the backend refuses the username
        // that is already taken.
        ParseUser.logOut();
        phone.launch();
        runUntil("the form", () -> showing(RegistrationActivity.class), 30);
        submit("Someone Else");
        runUntil("the refusal", () -> phone.screen().contains("Account already exists for this username."), 20);
    }

    @Test
    public void refusesAnEmptyNameOrABadEmailAndSkipGoesOn() throws Exception {
        openForm();
        submit("");
        assertTrue(phone.screen().contains("Please enter your full name"));
        tap("OK");
        phone.type("email_edit", "not an address");
        phone.type("name_edit", "Ann Diver");
        tap("Submit");
        assertTrue(phone.screen().contains("Please enter a valid e-mail address"));
        tap("OK");
        phone.run(2);   // nothing reaches the server
        assertNull(ParseUser.getCurrentUser());
        assertTrue(usersOnServer(email).isEmpty());

        // no backend: the reason shows
        TermsTest.cutOffTheBackend(phone.app());
        phone.analytics();
        submit("Ann Diver");
        // The error text from the unreachable server is shown to the user.
        runUntil("the reason", () -> phone.screen().contains("i/o failure"), 20);
        assertTrue(phone.analytics().toString().contains("action=registration failed"));
        tap("OK");
        tap("Skip");
        assertTrue(showing(MainActivity.class));
        assertTrue(phone.analytics().toString().contains("action=skip regitration"));
        restartProcess();   // "skipped" is stored: later runs skip the form
        phone.launch();
        // With skipped stored, the app goes from launch to the robot list without the form.
        runUntil("the robot list", () -> showing(MainActivity.class), 30);
    }
}
