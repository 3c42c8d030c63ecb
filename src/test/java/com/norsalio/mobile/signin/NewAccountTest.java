/*
 * Drives the new-account recipient screen end to end. It opens the screen with an amount in cents,
 * fills the name and e-mail fields through the shared type helper, clicks next, and reads the
 * started intent through next. A rejected e-mail starts nothing, so the same screen is reused for
 * the corrected attempt.
 */
package com.norsalio.mobile.signin;

import static com.norsalio.mobile.signin.SignInTest.assertStarted;
import static com.norsalio.mobile.signin.SignInTest.next;
import static com.norsalio.mobile.signin.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import com.norsalio.mobile.AppTest;
import com.norsalio.mobile.R;
import com.norsalio.mobile.ui.NewAccountActivity;
import com.norsalio.mobile.ui.SubmitNorsaLioTransferActivity;

import org.junit.Test;

/**
 * The recipient screen of a transfer to a new account: it goes on only with a name and a valid e-mail.
 */
public class NewAccountTest extends AppTest {

    @Test
    public void recipientIsCheckedBeforeTheTransferIsSubmitted() {
        NewAccountActivity screen = show(NewAccountActivity.class, new Intent().putExtra("TransferAmount", 1250));
        // The 1250 cents extra is shown as "$12.50" in the total field.
        assertEquals("$12.50", ((TextView) screen.findViewById(R.id.total_value_text)).getText().toString());

        type(screen, R.id.recipient_name, "Jordan Lee");
        type(screen, R.id.recipient_email, "jordan@");
        screen.findViewById(R.id.button_next).performClick();
        // "jordan@" has no domain, so no activity is started.
        assertNull(next(screen));

        type(screen, R.id.recipient_email, "jordan@example.com");
        screen.findViewById(R.id.button_next).performClick();
        Intent submit = next(screen);
        assertStarted(SubmitNorsaLioTransferActivity.class, submit);
        assertEquals(1250, submit.getIntExtra("TransferAmount", 0));
        assertEquals("Jordan Lee", submit.getStringExtra("TransferName"));
        assertEquals("jordan@example.com", submit.getStringExtra("TransferEmail"));
    }
}
