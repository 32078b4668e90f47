/*
 * Drives LoginActivity with Robolectric against the test server. logIn types the credentials and
 * clicks login; waitForTheAnswer then waits until the login button is enabled again, which marks
 * the reply as handled. The tests check which screen is started, the warning dialog, and that a
 * silent server leaves the main thread free.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtpassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    private static void waitForTheAnswer(LoginActivity login) {
        waitUntil("the login answer", () -> login.findViewById(R.id.btnLogin).isEnabled());
    }

    private static Intent nextScreen(LoginActivity login) {
        Intent next;
        // Intents without a component are skipped until a screen intent appears or none are left,
        // in which case the result is null.
        do next = shadowOf(login).getNextStartedActivity();
        while (next != null && next.getComponent() == null); // permission requests
        return next;
    }

    @Test
    public void rightPasswordOpensTheWizardAndTheSavedAccountIsFilledInNextTime() {
        LoginActivity login = logIn(EMAIL, PASSWORD);
        waitForTheAnswer(login);
        // A correct login starts RemoteReminderFirstActivity and finishes the login screen.
        assertEquals(RemoteReminderFirstActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertTrue(login.isFinishing());

        // A new login screen shows the saved email and password.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(EMAIL, ((EditText) again.findViewById(R.id.txtEmail)).getText().toString());
        assertEquals(PASSWORD, ((EditText) again.findViewById(R.id.txtpassword)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheWarning() {
        LoginActivity login = logIn(EMAIL, "wrong");
        waitForTheAnswer(login);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.loginfail), shadowOf(dialog).getMessage().toString());
        // A failed login starts no screen.
        assertNull(nextScreen(login));
    }

    @Test
    public void theScreenIsNotHeldWhileTheServerIsSilent() throws Exception {
        ServerSocket silent = silentServer();
        LoginActivity login = logIn(EMAIL, PASSWORD);
        // The button is already disabled when the click returns while the socket stays silent, so
        // the request runs off the main thread.
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());

        // Closing the socket fails the request, which is reported with the same loginfail warning
        // as a wrong password.
        silent.close();
        waitForTheAnswer(login);
        assertEquals(login.getString(R.string.loginfail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
