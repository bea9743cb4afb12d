/*
 * Checks the profile screen against the signed-in account, and checks the help screen's links. A
 * saved biography is followed through three places: the dialog, the profile reopened from the
 * menu, and the poster text on a line's details. The details check shows the saved text is read
 * back from outside the edited field.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

public class ProfileHelpTest extends AppTest {

    @Test
    public void profileShowsTheUserAndSavesTheBiography() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        menu(activity, "Profile");
        Fragment profile = top(activity);
        assertEquals("casanova", shown(profile, R.id.txt_profile_nickname));
        assertEquals("Carl Nova", shown(profile, R.id.txt_profile_name));
        assertEquals("carl@mail.example", shown(profile, R.id.txt_profile_email));
        // The date of birth is shown as "Born " followed by the stored date.
        assertEquals("Born 1990-03-05", shown(profile, R.id.txt_profile_dob));
        assertEquals("9 pickup lines posted", shown(profile, R.id.txt_profile_lines));
        EditText biography = profile.getView().findViewById(R.id.txt_profile_biography);
        assertEquals("Smooth talker from the coast.", biography.getText().toString());

        biography.setText("Now in the mountains.");
        click(profile.getView().findViewById(R.id.btn_save_biography));
        assertEquals("Biography saved", sweet().getTitleText());

        menu(activity, "Profile");
        assertEquals("Now in the mountains.", shown(top(activity), R.id.txt_profile_biography));
        menu(activity, "Home");
        open(activity, "Are you a bank loan? Because you have my interest.");
        // The poster text joins the nickname and the quoted biography with a newline.
        assertEquals("Submitted by casanova\n\"Now in the mountains.\"", shown(top(activity), R.id.txt_details_poster));
    }

    @Test
    public void profileWithoutASignInAsksForOne() {
        MainActivity activity = startMain();
        menu(activity, "Profile");
        assertEquals("Authentication needed", sweet().getTitleText());
        // Without a sign-in the screen still opens, with empty fields. After the dialog is
        // cancelled, saving shows a different dialog, whose content starts with the sentence
        // checked below.
        assertEquals("", shown(top(activity), R.id.txt_profile_nickname));
        sweet().cancel();
        click(top(activity).getView().findViewById(R.id.btn_save_biography));
        assertTrue(sweet().getContentText().startsWith("You will have to be authenticated in order to save your biography."));
    }

    @Test
    public void helpShowsItsTextAndItsButtonsOpenThePages() {
        MainActivity activity = startMain();
        menu(activity, "Help");
        Fragment help = top(activity);
        assertTrue(shown(help, R.id.txt_help).contains("support@mail.example"));
        String[] buttons = {"Facebook", "Twitter", "Instagram", "Rate us on the Play Store"};
        // Buttons and pages pair by index. Each click must start an ACTION_VIEW activity, and
        // getNextStartedActivity takes it off Robolectric's queue, so every loop pass reads its
        // own intent.
        String[] pages = {"fb://page/1000000000000000", "twitter://user?user_id=1000000000000000001",
                "http://instagram.com/exampleapp", "market://details?id=com.mivolin.pickupplus"};
        for (int i = 0; i < buttons.length; i++) {
            click(withText(help.getView(), buttons[i]).get(0));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(pages[i], view.getDataString());
        }
    }
}
