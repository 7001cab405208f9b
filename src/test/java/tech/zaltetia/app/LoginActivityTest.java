/*
 * Robolectric tests for the login screen: each test gets a freshly built and resumed
 * LoginActivity, types into its two text fields by position through Driver, then checks the
 * rendered text, what was saved, and which activity the screen started next.
 */
package tech.zaltetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * JUnit creates a new test instance per test method, so every test starts from its own new
     * activity.
     */
    private final Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();

    /**
     * Assumes the first EditText is the email field and the second the password field.
     */
    private void signIn(String email, String password) {
        List<EditText> fields = Driver.views(screen, EditText.class);
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        Driver.find(screen, "Sign in").performClick();
    }

    /**
     * Fails with a NullPointerException instead of a mismatch when nothing was started.
     */
    private void assertOpensChat() {
        assertEquals(ChatActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheSignInScreen() {
        String shown = Driver.screen(screen);
        for (int id : new int[] {R.string.login_subtitle, R.string.email_hint, R.string.password_hint,
                R.string.sign_in, R.string.guest, R.string.local_note}) {
            assertTrue(shown, shown.contains(screen.getString(id)));
        }
        assertEquals("Your sign-in is kept on this device only.", screen.getString(R.string.local_note));
    }

    @Test
    public void badEmailOrShortPasswordShowsTheErrorAndStays() {
        // The first attempt lacks "@"; the second has a valid email but a 5-character password,
        // one below the minimum of 6.
        signIn("me.example.com", "secret123");
        assertTrue(Driver.screen(screen).contains("Enter a valid email address."));
        signIn("me@example.com", "12345");
        assertTrue(Driver.screen(screen).contains("Password needs at least 6 characters."));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void goodPairIsStoredAndOpensChat() {
        // The surrounding spaces must be trimmed before the email is stored.
        signIn(" me@example.com ", "secret123");
        assertEquals("me@example.com", Prefs.email(screen));
        assertOpensChat();
    }

    @Test
    public void guestIsStoredAsGuestAndOpensChat() {
        Driver.find(screen, screen.getString(R.string.guest)).performClick();
        // Reads the "zaltetia" preferences file directly, pinning the "guest" key name as well as
        // its value.
        assertTrue(screen.getSharedPreferences("zaltetia", Context.MODE_PRIVATE).getBoolean("guest", false));
        assertOpensChat();
    }

    @Test
    public void reopeningFillsTheStoredEmail() {
        // Saved before the second activity is built, so the prefilled text can only come from
        // storage.
        Prefs.signIn(screen, "me@example.com", false);
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("me@example.com",
                Driver.views(again, EditText.class).get(0).getText().toString());
    }
}
