/*
 * Tests the sign-in screen against the API server that AppTest starts: the EULA dialog and whether
 * its answer is kept, sign-in with a good, a malformed and a wrong pair, a stored token that the
 * server accepts or rejects, skipping, and the forgotten-password dialog. The helpers build the
 * activity through its whole lifecycle and settle the main looper, so each assertion sees the
 * state after dialogs and requests have ended. Each test starts as a new install, so the EULA
 * counts as not accepted unless a test sets it.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AuthenticationActivityTest extends AppTest {

    private AuthenticationActivity open() {
        // setup() runs create, start and resume; settle() then runs what the main looper holds,
        // including request results, before the caller looks.
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        settle();
        return activity;
    }

    private AuthenticationActivity signIn(String email, String password) {
        // The EULA is marked accepted first, so the sign-in form is reached without the EULA
        // dialog that open() shows on a fresh install.
        storage().setEulaAccepted(true);
        AuthenticationActivity activity = open();
        ((EditText) activity.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        // The button is found by its label anywhere in the window. Because AppTest runs tasks
        // inline and click settles, the request has ended by the time signIn returns.
        click(withText(activity.getWindow().getDecorView(), "Sign in").get(0));
        return activity;
    }

    @Test
    public void eulaAgreeIsRememberedAndCancelClosesTheScreen() {
        AuthenticationActivity first = open();
        // On a fresh install the EULA shows at once; its negative button finishes the screen and
        // leaves the flag false.
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertEquals("EULA", shadowOf(eula).getTitle().toString());
        click(eula.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(first.isFinishing());
        assertFalse(storage().isEulaAccepted());

        // A declined EULA is asked again on the next start, as a new dialog, and pressing back on
        // it also finishes the screen.
        AuthenticationActivity second = open();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != eula && again.isShowing());
        again.onBackPressed();
        settle();
        assertTrue(second.isFinishing());

        AuthenticationActivity third = open();
        // Accepting stores the flag and keeps the screen. A fourth open then shows no new
        // AlertDialog, so the latest is still the one captured before it.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(storage().isEulaAccepted());
        assertFalse(third.isFinishing());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        open();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == shown);
    }

    @Test
    public void signInStoresTheTokenAndOpensTheMainScreen() {
        AuthenticationActivity activity = signIn("carl@mail.example", "secret1");
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        assertTrue(storage().hasToken());
        assertEquals("carl@mail.example", storage().getLastAuthEmail());

        // A create-only build of a later screen shows the last email already filled in.
        AuthenticationActivity later = Robolectric.buildActivity(AuthenticationActivity.class).create().get();
        assertEquals("carl@mail.example", ((EditText) later.findViewById(R.id.txtEmail)).getText().toString());
    }

    @Test
    public void malformedPairFailsWithoutARequest() {
        AuthenticationActivity activity = signIn("carl@mail", "secret1");
        // The trailing exclamation mark tells this message apart from the server's reason in the
        // wrong-password test, so the malformed address was turned down before any request and no
        // token was stored.
        assertEquals("Authentication failed", sweet().getTitleText());
        assertEquals("Email and password combination does not match!", sweet().getContentText());
        assertEquals(1, sweetDialogs().size());
        assertNull(next(activity));
        assertFalse(storage().hasToken());
    }

    @Test
    public void wrongPasswordShowsTheServersReason() {
        AuthenticationActivity activity = signIn("carl@mail.example", "secret9");
        SweetAlertDialog failure = sweet();
        assertEquals("Authentication failed", failure.getTitleText());
        // A well-formed address with a wrong password reaches the server, and its reason is shown
        // as the content.
        assertEquals("Email and password combination does not match", failure.getContentText());
        assertNull(next(activity));
        assertFalse(storage().hasToken());
    }

    @Test
    public void storedTokenOpensTheMainScreenOrIsRemoved() {
        // The call only takes the MainActivity start left by the sign-in, so that the check after
        // the next open sees the start made by the later screen alone.
        next(signIn("carl@mail.example", "secret1"));
        AuthenticationActivity later = open();
        assertEquals(MainActivity.class.getName(), next(later));
        assertTrue(later.isFinishing());

        // A token that the server rejects keeps the screen open, is removed from storage and is
        // explained; confirming that dialog finishes the screen.
        storage().saveToken("expired-token");
        AuthenticationActivity invalid = open();
        assertNull(next(invalid));
        assertFalse(storage().hasToken());
        assertEquals("Your authentication token is not valid or has expired. Please re-authenticate in order to generate a new token.",
                sweet().getContentText());
        confirm(sweet());
        assertTrue(invalid.isFinishing());
    }

    @Test
    public void skipOpensTheMainScreenAndIsRemembered() {
        storage().setEulaAccepted(true);
        AuthenticationActivity activity = open();
        click(withText(activity.getWindow().getDecorView(), "Skip").get(0));
        assertEquals(MainActivity.class.getName(), next(activity));
        // Skipping is stored, so a later open goes straight to the main screen.
        assertTrue(storage().isAuthenticationSkipped());

        assertEquals(MainActivity.class.getName(), next(open()));
    }

    @Test
    public void forgotPasswordShowsItsDialog() {
        storage().setEulaAccepted(true);
        AuthenticationActivity activity = open();
        View forgot = withText(activity.getWindow().getDecorView(), "Forgot password?").get(0);
        ((ScrollView) forgot.getParent().getParent()).fullScroll(View.FOCUS_DOWN);
        settle();
        Rect seen = new Rect();
        assertTrue(forgot.getGlobalVisibleRect(seen));
        assertEquals(forgot.getHeight(), seen.height());
        click(forgot);
        assertEquals("Forgot Password?", sweet().getTitleText());
        assertTrue(sweet().getContentText().contains("support@mail.example"));
    }
}
