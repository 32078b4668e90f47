package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start command (see README): launches MainActivity under Robolectric against the
 * stand-in server, started with the account in -Daccount=email:password, follows the screens it
 * opens and prints each one. With -Dlogin=email:password it then logs in on LoginActivity.
 * Not a test: Surefire runs it only when named with -Dtest=StartApp.
 */
public class StartApp extends AppTestBase {

    @Override
    protected String[] accounts() {
        return new String[]{System.getProperty("account", EMAIL + ":" + PASSWORD)};
    }

    @Test
    public void start() {
        Activity activity = show(Robolectric.buildActivity(MainActivity.class).setup().get());
        String login = System.getProperty("login");
        if (login != null && activity instanceof LoginActivity) {
            ((EditText) activity.findViewById(R.id.txtEmail)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) activity.findViewById(R.id.txtpassword)).setText(login.substring(login.indexOf(':') + 1));
            activity.findViewById(R.id.btnLogin).performClick();
            waitUntil("the login answer", () -> activity.findViewById(R.id.btnLogin).isEnabled());
            show(activity);
        }
    }

    /** Prints the activity's screen, then goes on to the activity it started, if any. */
    private Activity show(Activity activity) {
        waitUntil("the screen", () -> true);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) // permission requests
            next = shadowOf(activity).getNextStartedActivity();
        if (next == null)
            return activity;
        try {
            return show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
