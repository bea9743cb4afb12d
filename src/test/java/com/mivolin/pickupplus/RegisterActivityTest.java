/*
 * Exercises the registration screen: a valid sign-up with the date picker, each validation message
 * in turn, a server refusal for a taken email, and the local limit on registrations. Fields are
 * filled by index through FIELDS. register() clicks the second view labelled Register and returns
 * the dialog's content text, so each case is judged by that message.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.mivolin.pickupplus.utils.PrivateLocalStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RegisterActivityTest extends AppTest {

    /**
     * The order matches the values given to fill: first name, last name, nickname, email,
     * password, confirmation and biography.
     */
    private static final int[] FIELDS = {R.id.txtFirstname, R.id.txtLastname, R.id.txtNickname, R.id.txtEmail,
            R.id.txtPassword, R.id.txtPasswordConfirmation, R.id.txtBiography};

    private RegisterActivity open() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        settle();
        return activity;
    }

    private static void fill(RegisterActivity activity, String... values) {
        // Fewer than seven values make values[i] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) activity.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    private static void pickBirthdate(RegisterActivity activity) {
        click(withText(activity.getWindow().getDecorView(), "Birthdate").get(0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March and the date shows as 1990-03-05.
        picker.updateDate(1990, 2, 5);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String register(RegisterActivity activity) {
        // Index 1 takes the second view with this text; the first match is not the one clicked.
        click(withText(activity.getWindow().getDecorView(), "Register").get(1));
        return sweet().getContentText();
    }

    @Test
    public void registersAfterEveryRuleAndTheDatePicker() {
        RegisterActivity activity = open();
        fill(activity, "Rita", "Stone", "rita", "rita@mail.example", "secret7", "secret7", "Hi!");
        pickBirthdate(activity);
        assertEquals("1990-03-05", ((TextView) activity.findViewById(R.id.txtBirthdateDisplay)).getText().toString());

        assertEquals("Thanks for registering. You can now proceed to login. Press OK to go to the authentication page.", register(activity));
        assertEquals("Account registered", sweet().getTitleText());
        PrivateLocalStorage storage = PrivateLocalStorage.getInstance(RuntimeEnvironment.getApplication());
        // A successful registration adds one to the device's count and stores the email as the
        // last one used.
        assertEquals(1, storage.getRegisterCount());
        assertEquals("rita@mail.example", storage.getLastAuthEmail());
        confirm(sweet());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachFieldRuleInItsOrder() {
        RegisterActivity activity = open();
        // Each row differs from a valid form in one field, in the order the screen checks them, so
        // the message shows which rule fires. "rit" has 3 characters against a minimum of 4, and
        // "short" has 5 against 6. The last row is valid except that no birthdate was picked.
        String[][] cases = {
                {"", "Stone", "rita", "rita@mail.example", "secret7", "secret7", "The firstname field may not be left empty!"},
                {"Rita", "", "rita", "rita@mail.example", "secret7", "secret7", "The lastname field may not be left empty!"},
                {"Rita", "Stone", "", "rita@mail.example", "secret7", "secret7", "The nickname field may not be left empty!"},
                {"Rita", "Stone", "rit", "rita@mail.example", "secret7", "secret7", "A nickname requires a minimum of 4 characters!"},
                {"Rita", "Stone", "rita", "", "secret7", "secret7", "The email field may not be left empty!"},
                {"Rita", "Stone", "rita", "rita@mail", "secret7", "secret7", "Email is not valid!"},
                {"Rita", "Stone", "rita", "rita@mail.example", "", "secret7", "The password field may not be left empty!"},
                {"Rita", "Stone", "rita", "rita@mail.example", "short", "short", "The password requires a minimum of 6 characters."},
                {"Rita", "Stone", "rita", "rita@mail.example", "secret7", "short", "The confirmed password does not match the actual password!"},
                {"Rita", "Stone", "rita", "rita@mail.example", "secret7", "secret8", "The confirmed password does not match the actual password!"},
                {"Rita", "Stone", "rita", "rita@mail.example", "secret7", "secret7", "Please select your birthdate!"},
        };
        for (String[] c : cases) {
            // The biography is empty in every case, and the last case still gets past it to the
            // birthdate check, so an empty biography is allowed.
            fill(activity, c[0], c[1], c[2], c[3], c[4], c[5], "");
            assertEquals(c[6], register(activity));
            assertEquals("Registration failed", sweet().getTitleText());
            sweet().dismiss();
        }
    }

    @Test
    public void takenEmailShowsTheServersReason() {
        RegisterActivity activity = open();
        fill(activity, "Carl", "Other", "carlos", "carl@mail.example", "secret7", "secret7", "");
        pickBirthdate(activity);
        // The server's reason is shown as given, and nothing is counted locally when the server
        // refuses.
        assertEquals("This email address is already registered", register(activity));
        assertEquals(0, PrivateLocalStorage.getInstance(activity).getRegisterCount());
    }

    @Test
    public void theFourthRegistrationIsRefused() {
        PrivateLocalStorage storage = PrivateLocalStorage.getInstance(RuntimeEnvironment.getApplication());
        storage.addRegistration("one@mail.example");
        storage.addRegistration("two@mail.example");
        // Two earlier registrations still let the screen open without a dialog. A third makes the
        // next open show "Restricted access", and confirming closes the screen.
        open();
        assertNull(sweet());
        storage.addRegistration("three@mail.example");
        RegisterActivity activity = open();
        assertEquals("Restricted access", sweet().getTitleText());
        confirm(sweet());
        assertTrue(activity.isFinishing());
    }
}
