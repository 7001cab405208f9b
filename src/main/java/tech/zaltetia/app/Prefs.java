/*
 * Keeps the local sign-in in the app's SharedPreferences: the email given at sign-in and whether
 * it was a guest sign-in. Nothing is sent anywhere; email returns "" until a sign-in is stored.
 */
package tech.zaltetia.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Local sign-in storage on the device. */
public class Prefs {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("zaltetia", Context.MODE_PRIVATE);
    }

    public static String email(Context c) { return prefs(c).getString("email", ""); }

    public static void signIn(Context c, String email, boolean guest) {
        prefs(c).edit().putString("email", email).putBoolean("guest", guest).apply();
    }
}
