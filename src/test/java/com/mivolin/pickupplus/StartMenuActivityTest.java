package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.mivolin.pickupplus.utils.AdMemory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLegacyTypeface;

public class StartMenuActivityTest extends AppTest {

    @Test
    public void startOpensSignInAfterTheAdAnswered() {
        StartMenuActivity activity = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        settle();
        assertTrue(AdMemory.getInstance(activity).hasAdReceived());
        TextView title = activity.findViewById(R.id.txtAppName);
        assertTrue(((ShadowLegacyTypeface) org.robolectric.shadow.api.Shadow.extract(title.getTypeface()))
                .getFontDescription().getFamilyName().contains("Flaemische Kanzleischrift.ttf"));

        click(withText(activity.getWindow().getDecorView(), "Start").get(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startBeforeTheAdAnswerWaitsForIt() {
        ActivityController<StartMenuActivity> controller = Robolectric.buildActivity(StartMenuActivity.class).create();
        StartMenuActivity activity = controller.get();
        System.out.println("received before idle: " + AdMemory.getInstance(activity).hasAdReceived());
        activity.proceedToApp(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
    }
}
