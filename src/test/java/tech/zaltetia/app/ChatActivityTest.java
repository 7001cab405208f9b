package tech.zaltetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each action typed and tapped on the chat screen, answered by the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static Process backend;
    private final Activity screen = Robolectric.buildActivity(ChatActivity.class).setup().get();

    @BeforeClass public static void startBackend() throws Exception { backend = Driver.startBackend(); }

    @AfterClass public static void stopBackend() throws Exception { Driver.stopBackend(backend); }

    /** Sends text and returns the screen once the answer has come. */
    private String send(String text) throws Exception {
        Driver.views(screen, EditText.class).get(0).setText(text);
        int shown = Driver.count(screen);
        Driver.find(screen, "Send").performClick();
        // the question's bubble, then the answer's
        for (int i = 0; i < 300 && Driver.count(screen) < shown + 2; i++) Driver.idle(100);
        return Driver.screen(screen);
    }

    private void pick(String text) throws Exception {
        File f = File.createTempFile("notes", ".txt");
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        Driver.find(screen, "File").performClick();
        Driver.pick(screen, f);
    }

    @Test
    public void chatCarriesTheHistory() throws Exception {
        assertTrue(send("Hello there").contains("You said \"Hello there\". This chat has 1 message"));
        assertTrue(send("And again").contains("You said \"And again\". This chat has 3 messages"));
    }

    @Test
    public void websiteIsShownInAWebView() throws Exception {
        Driver.find(screen, "Website").performClick();
        send("A bakery in Lisbon");
        WebView web = Driver.views(screen, WebView.class).get(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>A bakery in Lisbon</h1>"));
    }

    @Test
    public void imageIsDecodedAndShown() throws Exception {
        Driver.find(screen, "Image").performClick();
        send("a red fox");
        ImageView image = Driver.views(screen, ImageView.class).get(0);
        assertEquals(256, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pickedFileIsAskedAbout() throws Exception {
        pick("The lease runs a year. Maria signed the lease on Monday. Rent is due monthly.");
        assertTrue(Driver.screen(screen).contains("File: notes"));
        assertTrue(send("Who signed the lease?").contains(": Maria signed the lease on Monday."));
    }

    @Test
    public void errorIsShownAsABubble() throws Exception {
        pick(new String(new char[2401]).replace('\0', 'x'));
        assertTrue(send("What is it?").contains("file too long"));
    }
}
