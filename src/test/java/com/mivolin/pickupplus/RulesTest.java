package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivolin.pickupplus.utils.Utils;
import com.mivolin.pickupplus.utils.Validator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class RulesTest extends AppTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpToPxScalesByTheDensityNegativeValuesToo() {
        Utils utils = Utils.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(20, utils.dpToPx(10));
        assertEquals(-10, utils.dpToPx(-5));
    }

    @Test
    public void darkerScalesEachChannelAndKeepsTheAlpha() {
        Utils utils = Utils.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0x80644b32, utils.darker(0x80c89664, 0.5f));
        assertEquals(0xffe5e5e5, utils.darker(0xffffffff, 0.9f));
    }

    @Test
    public void emailAndPasswordRules() {
        assertTrue(Validator.isValidEmail("carl@mail.example"));
        assertFalse(Validator.isValidEmail("carl@mail"));
        assertFalse(Validator.isValidEmail(""));
        assertFalse(Validator.isValidEmail(null));
        assertTrue(Validator.isValidPassword("secret"));
        assertFalse(Validator.isValidPassword("short"));
        assertFalse(Validator.isValidPassword(null));
    }
}
