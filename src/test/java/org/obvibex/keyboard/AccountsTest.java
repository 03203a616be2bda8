/*
 * Drives the account dialog end to end on a Robolectric-run app. createLogInAndRename creates an
 * account through the dialog, then clears the three kept account values and logs in again, first
 * with a wrong password and then the right one, and finally renames the user through Settings.
 * keptNameOpensTheLogInForm makes the account with a direct form request and checks that a dialog
 * opened with a kept name asks straight for the password. The private helpers walk the view tree:
 * find collects views of a type, textsOf and button build on it, and top picks the view most
 * recently added over the screen.
 */
package org.obvibex.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvibex.keyboardpro.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Accounts: a name checked while typed, an account created and logged in with, a user renamed in Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppTest {
    @Test
    public void createLogInAndRename() throws Exception {
        // Storage permissions are granted before startApp, so the app has them from its first
        // screen on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Room room = startApp();

        // Create: the typed name is free, a password is chosen, the account is made and kept.
        View dialog = openDialog(room);
        // In depth-first order the name field is index 0 and the password field index 1; later
        // steps rely on that order.
        List<EditText> fields = find(dialog, EditText.class);
        fields.get(0).setText("Tester");
        // The free-name check answers asynchronously, so 300 ms of settle lets its label appear
        // before the text is checked.
        settle(300);
        assertTrue(textsOf(dialog).contains("Tester " + string(R.string.LoginIsFree)));
        Button create = button(dialog, string(R.string.CreateAccount));
        // Create is clicked once before a password is set and again after it; only after the
        // second click is the dialog expected to close.
        create.performClick();
        fields.get(1).setText("secret1");
        create.performClick();
        settle(300);
        // A null parent means the dialog's view has been taken off the screen.
        assertNull(dialog.getParent());
        // The new account's id is read back through getLastAdTime and kept, so the later log-in
        // can be checked to restore the same id.
        long id = Keyboard.Companion.getLastAdTime();
        assertTrue(id > 0);
        assertEquals("Tester", Keyboard.Companion.getLastSongTitle());

        // Log in as on another device: a wrong password is refused, the right one logs in.
        Keyboard.Companion.setLastAdTime(0);
        // Clearing the kept id, name and password imitates another device with no account, while
        // the server still holds the one just made.
        Keyboard.Companion.setLastSongTitle("");
        Keyboard.Companion.setAccountEmail("");
        dialog = openDialog(room);
        fields = find(dialog, EditText.class);
        // The name is typed in lower case, and the test still expects Log In to be enabled for it.
        fields.get(0).setText("tester");
        settle(300);
        Button logIn = button(dialog, string(R.string.LogIn));
        assertTrue(logIn.isEnabled());
        logIn.performClick();
        fields.get(1).setText("wrong12");
        logIn.performClick();
        settle(300);
        // The refusal text is shown and the kept name stays empty, so a wrong password neither
        // logs in nor keeps the name.
        assertTrue(textsOf(dialog).contains(string(R.string.LoginWrongPassword)));
        assertEquals("", Keyboard.Companion.getLastSongTitle());
        fields.get(1).setText("secret1");
        logIn.performClick();
        settle(500);
        assertNull(dialog.getParent());
        // The right password restores the same id that creation produced.
        assertEquals(id, Keyboard.Companion.getLastAdTime());

        // Rename in Settings: the name is confirmed, sent and shown.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // This row is expected to be visible now that an account is logged in.
        View row = settings.findViewById(R.id.ChangeUsername);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        View popup = top(settings);
        find(popup, EditText.class).get(0).setText("Tester Two");
        button(popup, string(R.string.OK)).performClick();
        // The second OK belongs to the dialog that top returns after the first OK closes the name
        // popup.
        button(top(settings), string(R.string.OK)).performClick();
        settle(300);
        assertTrue(textsOf(top(settings)).contains(string(R.string.RenameSuccessful)));
        // The success message, the Settings label and the kept name must all carry the new name.
        assertEquals("Tester Two", ((TextView) settings.findViewById(R.id.UsernameText)).getText().toString());
        assertEquals("Tester Two", Keyboard.Companion.getLastSongTitle());
    }

    /** Logged out with the name kept: the dialog opened with that name, as the charts open it, asks the password and logs in. */
    @Test
    public void keptNameOpensTheLogInForm() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The account is made directly with the same hashed password the app sends; the reply's
        // first line echoes the id.
        HttpRequest signUp = new HttpRequest("https://server.example/keyboard/createaccount153326123.php", "UTF-8");
        signUp.addFormField("n", "Tester");
        signUp.addFormField("id", "1");
        signUp.addFormField("npw", AccountManager2.hashPasswordForId(1, "secret1"));
        assertEquals("1", signUp.finish().get(0));
        Room room = startApp();
        // Only the name is kept. newProcess in the setup has cleared the id and password.
        Keyboard.Companion.setLastSongTitle("Tester");

        AccountManager2.showUsernameDialog(room, null, null, Keyboard.Companion.getLastSongTitle(), new ArrayList<Runnable>());
        View dialog = top(room);
        settle(300);
        // The password field (index 1) must already be shown, with no Log In click first, unlike
        // the empty-name flow.
        EditText password = find(dialog, EditText.class).get(1);
        assertTrue(password.isShown());
        password.setText("secret1");
        button(dialog, string(R.string.LogIn)).performClick();
        settle(500);
        assertNull(dialog.getParent());
        // The restored id is 1, the id the account was created with.
        assertEquals(1, Keyboard.Companion.getLastAdTime());
    }

    /**
     * Opens the dialog with an empty name, the state a user without a kept name sees.
     */
    private static View openDialog(Activity activity) {
        AccountManager2.showUsernameDialog(activity, null, null, "", new ArrayList<Runnable>());
        return top(activity);
    }

    /** The view most recently put over the screen (a dialog or popup). */
    private static View top(Activity activity) {
        // Takes the content frame's first child and returns that root's last child, so it relies
        // on overlays being added there in order, latest last.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static String string(int id) {
        return Keyboard.Companion.getStringResource(id);
    }

    /**
     * Matches the exact label text. On failure it lists the visible texts to show what the dialog
     * offered.
     */
    private static Button button(View in, String label) {
        for (Button b : find(in, Button.class)) {
            if (b.getText().toString().equals(label)) return b;
        }
        throw new AssertionError("no button " + label + " in " + textsOf(in));
    }

    /**
     * Buttons are TextViews too, so their labels are listed. Only each view's own visibility is
     * checked, so a text inside a hidden parent is still included.
     */
    private static List<String> textsOf(View in) {
        List<String> out = new ArrayList<>();
        for (TextView t : find(in, TextView.class)) {
            if (t.getVisibility() == View.VISIBLE) out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * A pre-order walk that includes the starting view itself. A subtype such as Button also
     * matches TextView.
     */
    private static <T extends View> List<T> find(View in, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(in)) out.add(type.cast(in));
        if (in instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) in).getChildCount(); i++) out.addAll(find(((ViewGroup) in).getChildAt(i), type));
        }
        return out;
    }
}
