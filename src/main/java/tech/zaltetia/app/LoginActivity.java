/*
 * Shows a scrollable sign-in screen with email and password fields, an error line, a sign-in
 * button and a guest link, each of which calls Prefs.signIn and then opens ChatActivity.
 * attemptSignIn checks the typed values locally before its call, and onCreate fills in a stored
 * email once the views exist.
 */
package tech.zaltetia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class LoginActivity extends Activity {

    /**
     * Assigned in build(); onCreate and attemptSignIn use these, so build must run before either.
     */
    private EditText emailField;
    private EditText passField;
    private TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(build());
        // An empty stored email leaves the field showing its hint.
        if (Prefs.email(this).length() > 0) emailField.setText(Prefs.email(this));
    }

    private View build() {
        final ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0A0A0F);
        // Fill-viewport lets the column stretch to the screen height when its content is shorter.
        scroll.setFillViewport(true);

        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Ui.dp(this, 28);
        // This starting padding is replaced once window insets arrive through the listener below.
        col.setPadding(pad, Ui.dp(this, 72), pad, pad);

        // animated orb
        col.addView(new OrbView(this),
                new LinearLayout.LayoutParams(Ui.dp(this, 120), Ui.dp(this, 120)));

        TextView title = new TextView(this);
        title.setText("Zaltetia");
        title.setTextColor(0xFFEDEAF6);
        title.setTextSize(30f);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tlp.topMargin = Ui.dp(this, 18);
        col.addView(title, tlp);

        TextView sub = new TextView(this);
        sub.setText(getString(R.string.login_subtitle));
        sub.setTextColor(0xFF9A96AD);
        sub.setTextSize(14f);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slp.topMargin = Ui.dp(this, 6);
        slp.bottomMargin = Ui.dp(this, 28);
        col.addView(sub, slp);

        emailField = field(getString(R.string.email_hint), InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        col.addView(emailField, fieldLp());
        passField = field(getString(R.string.password_hint), InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        col.addView(passField, fieldLp());

        error = new TextView(this);
        error.setTextColor(0xFFFF8A80);
        error.setTextSize(12f);
        // Hidden and taking no space until showError makes it visible.
        error.setVisibility(View.GONE);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        elp.topMargin = Ui.dp(this, 10);
        col.addView(error, elp);

        TextView signIn = new TextView(this);
        signIn.setText(getString(R.string.sign_in));
        signIn.setTextColor(0xFFFFFFFF);
        signIn.setTextSize(16f);
        signIn.setGravity(Gravity.CENTER);
        signIn.setBackground(Ui.round(0xFF7C3AED, Ui.dp(this, 26)));
        LinearLayout.LayoutParams slp2 = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52));
        slp2.topMargin = Ui.dp(this, 22);
        col.addView(signIn, slp2);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { attemptSignIn(); }
        });

        TextView guest = new TextView(this);
        guest.setText(getString(R.string.guest));
        guest.setTextColor(0xFFA855F7);
        guest.setTextSize(14f);
        guest.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 48));
        glp.topMargin = Ui.dp(this, 8);
        col.addView(guest, glp);
        guest.setOnClickListener(new View.OnClickListener() {
            // Guest access skips validation and passes an empty email with true as the flag.
            @Override public void onClick(View v) { Prefs.signIn(LoginActivity.this, "", true); openChat(); }
        });

        TextView note = new TextView(this);
        note.setText(getString(R.string.local_note));
        note.setTextColor(0xFF6E6A80);
        note.setTextSize(11f);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        nlp.topMargin = Ui.dp(this, 18);
        col.addView(note, nlp);

        scroll.addView(col);
        // keep clear of the system bars
        scroll.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Top and bottom padding become the system bar insets plus a fixed gap so content
                // clears the status and navigation bars; side padding stays the same.
                col.setPadding(Ui.dp(LoginActivity.this, 28),
                        insets.getSystemWindowInsetTop() + Ui.dp(LoginActivity.this, 24),
                        Ui.dp(LoginActivity.this, 28),
                        insets.getSystemWindowInsetBottom() + Ui.dp(LoginActivity.this, 16));
                // Insets are returned unchanged rather than consumed.
                return insets;
            }
        });
        return scroll;
    }

    /**
     * Shared by both fields: full width, fixed height, and a top margin separating them.
     */
    private LinearLayout.LayoutParams fieldLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 54));
        lp.topMargin = Ui.dp(this, 12);
        return lp;
    }

    /**
     * Builds a single-line input with the given hint and input type; the password variation masks
     * the typed text.
     */
    private EditText field(String hint, int inputType) {
        EditText f = new EditText(this);
        f.setHint(hint);
        f.setHintTextColor(0xFF6E6A80);
        f.setTextColor(0xFFEDEAF6);
        f.setTextSize(15f);
        f.setSingleLine(true);
        f.setInputType(inputType);
        f.setBackground(Ui.round(0xFF1C1C28, Ui.dp(this, 16), Ui.dp(this, 1), 0xFF2A2A3A));
        f.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        return f;
    }

    private void attemptSignIn() {
        // The email is trimmed but the password is used as typed, so spaces count toward its
        // length.
        String email = emailField.getText().toString().trim();
        String pass = passField.getText().toString();
        if (!email.contains("@") || email.length() < 5) { showError("Enter a valid email address."); return; }
        if (pass.length() < 6) { showError("Password needs at least 6 characters."); return; }
        // Reached only after both checks pass; hiding the error line first clears any earlier
        // message.
        error.setVisibility(View.GONE);
        Prefs.signIn(this, email, false);
        openChat();
    }

    private void showError(String msg) { error.setText(msg); error.setVisibility(View.VISIBLE); }

    /**
     * Opens the chat screen with a fade in and out in place of the default transition.
     */
    private void openChat() {
        startActivity(new Intent(this, ChatActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
