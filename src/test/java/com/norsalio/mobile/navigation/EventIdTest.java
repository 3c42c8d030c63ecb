/*
 * Checks the event ID screen that a merchant with only the MobileStoreCard right reaches after PIN
 * sign-in. An entry of letters and digits is stored as the active event ID and the next screen is
 * the reader choice, with an extra saying the ID should be set. An entry with any other character
 * raises an error dialog and starts nothing, and skip clears the stored ID and sends the extra as
 * false.
 */
package com.norsalio.mobile.navigation;

import com.norsalio.mobile.SignedInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.norsalio.mobile.R;
import com.norsalio.mobile.ui.EventIdActivity;
import com.norsalio.mobile.ui.SelectReaderActivity;

import org.junit.Test;

import app.payment.util.PaymentUtils;

public class EventIdTest extends SignedInTest {

    @Test
    public void alphanumericEventIdIsKeptForThePayment() throws Exception {
        // store-card-only users reach the event ID screen after sign-in
        Intent start = signIn("merchant", "MobileStoreCard");
        // signIn returns the intent PIN entry started, so showing it reproduces the screen the app
        // itself opens.
        assertEquals(EventIdActivity.class.getName(), start.getComponent().getClassName());
        EventIdActivity eventId = show(EventIdActivity.class, start);

        ((EditText) eventId.findViewById(R.id.eventId_edit_text)).setText("Fair2024");
        eventId.findViewById(R.id.next_button).performClick();

        Intent next = shadowOf(eventId).getNextStartedActivity();
        // no reader chosen yet: the reader choice comes first
        assertEquals(SelectReaderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("extra_should_set_event_id", false));
        // The value is stored exactly as typed, mixed case included.
        assertEquals("Fair2024", PaymentUtils.getActiveEventId());
    }

    @Test
    public void eventIdWithOtherCharactersIsRefusedAndSkipClearsIt() throws Exception {
        signIn("merchant", "MobileStoreCard");
        EventIdActivity eventId = show(EventIdActivity.class, new Intent());
        ((EditText) eventId.findViewById(R.id.eventId_edit_text)).setText("Fair-2024");
        eventId.findViewById(R.id.next_button).performClick();
        // Lets the error dialog appear before its message is read.
        idle(100);
        assertEquals(eventId.getString(R.string.event_id_error_message), alertMessage(eventId));
        // A refused entry starts no screen.
        assertNull(shadowOf(eventId).getNextStartedActivity());

        eventId.findViewById(R.id.skip_button).performClick();
        Intent next = shadowOf(eventId).getNextStartedActivity();
        // The default passed is true, so this only passes when the extra is present and false.
        assertFalse(next.getBooleanExtra("extra_should_set_event_id", true));
        assertNull(PaymentUtils.getActiveEventId());
    }
}
