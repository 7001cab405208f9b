/*
 * The start's host part: runs LoginActivity under Robolectric as a device would, with the
 * stand-in backend (stubs/Backend.java) started first and stopped at the end. Commands come from
 * the file named by -Ddriver.input (stubs/start saves its standard input there), one per line:
 * "type N text" types into the N-th field, "tap Text" taps the view showing Text, "pick path"
 * answers the document picker with that file, "wait" waits for the last tap's background work
 * (its own bubble and the answer's). A started activity becomes the current screen; each screen
 * is printed.
 * Its static helpers also serve the tests. Not a test: runs only with -Dtest=Driver.
 */
package tech.zaltetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Driver {

    @Test
    public void run() throws Exception {
        Process backend = startBackend();
        try {
            Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
            System.out.println(screen(screen));
            int shown = 0;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("driver.input")))) {
                String[] cmd = line.trim().split(" ", 2);
                if (cmd[0].equals("type")) {
                    String[] field = cmd[1].split(" ", 2);
                    views(screen, EditText.class)
                            .get(Integer.parseInt(field[0]) - 1).setText(field[1]);
                } else if (cmd[0].equals("tap")) {
                    shown = count(screen);
                    find(screen, cmd[1]).performClick();
                } else if (cmd[0].equals("pick")) {
                    pick(screen, new File(cmd[1]));
                } else if (cmd[0].equals("wait")) {
                    for (int i = 0; i < 900 && count(screen) < shown + 2; i++) idle(100);
                } else if (!cmd[0].isEmpty()) {
                    System.out.println("unknown command: " + line);
                    continue;
                }
                idle(0);
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null && next.getComponent() != null) screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                        next).setup().get();
                System.out.println("> " + line + "\n" + screen(screen));
            }
        } finally {
            stopBackend(backend);
        }
    }

    /** Starts stubs/Backend.java with the build's keystore and waits until it listens. */
    static Process startBackend() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "stubs/Backend.java",
                System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword")).inheritIO().start();
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 443)) {
                return p;
            } catch (Exception notYet) {
                if (!p.isAlive()) throw new IllegalStateException("stand-in backend did not start");
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in backend is not listening");
    }

    static void stopBackend(Process p) throws InterruptedException {
        p.destroy();
        p.waitFor();
    }

    /** Lets background threads work for ms, then runs what they posted to the main thread. */
    static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many views the screen shows. */
    static int count(Activity a) { return views(a, View.class).size(); }

    static void pick(Activity a, File f) {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    static View find(Activity a, String text) {
        for (TextView v : views(a, TextView.class)) {
            if (v.getText().toString().equals(text)) return v;
        }
        throw new IllegalArgumentException("nothing shows " + text);
    }

    static <T extends View> List<T> views(Activity a, Class<T> type) {
        return views(a.getWindow().getDecorView(), type);
    }

    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }

    /** What the screen shows, one view a line: texts (hints in brackets), pages and images. */
    static String screen(Activity a) {
        StringBuilder out = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
        for (View v : views(a, View.class)) {
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                out.append(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
            } else if (v instanceof WebView) {
                out.append("[web page]\n").append(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
            } else if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                android.graphics.Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                out.append("[image ").append(b.getWidth()).append("x").append(b.getHeight()).append("]");
            } else continue;
            out.append('\n');
        }
        return out.toString();
    }
}
