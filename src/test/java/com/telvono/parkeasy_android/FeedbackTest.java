package com.telvono.parkeasy_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

/** The drawer's app feedback page of a signed-in user (one signed-in test a class, see MembershipsTest). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void anEmptyFormIsRefusedAndARatingWithACommentIsSent() {
        BackendServer backend = AppHost.start();
        AppHost.signUp(RuntimeEnvironment.getApplication(), "+60123456789", "Aina", "aina@mail.example");
        MainActivity main = AppHost.startApp();
        main.getNavigationView().getMenu().performIdentifierAction(R.id.feedback, 0);
        AppHost.pass(200);

        main.findViewById(R.id.feedback_submit_button).performClick();
        assertEquals("Please fill in the comment or rate us to submit feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.feedback().isEmpty());

        Button rate3 = main.findViewById(R.id.rate3);
        rate3.performClick();
        assertEquals(Color.WHITE, rate3.getCurrentTextColor());
        ((EditText) main.findViewById(R.id.edittext_comments)).setText("Easy to find a bay");
        main.findViewById(R.id.feedback_submit_button).performClick();

        AppHost.waitUntil("the feedback arrives", () -> !backend.feedback().isEmpty());
        Map<String, String> sent = backend.feedback().get(0);
        assertEquals("3", sent.get("rating"));
        assertEquals("Easy to find a bay", sent.get("feedback"));
        AppHost.waitUntil("the thanks show", () -> "Thank you for your feedback!".equals(ShadowToast.getTextOfLatestToast()));
        backend.stop();
    }
}
