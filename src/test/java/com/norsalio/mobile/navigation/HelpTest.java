/*
 * Opens the help list and checks which screen each topic starts, for the merchant's seeded rights
 * and for a store-card-only merchant, then a few details inside those screens: the dial intent,
 * the question titles and the balance refresh. openEachTopic clicks the rows in list order and
 * builds each started activity from its own intent, so every expectation is checked by row
 * position.
 */
package com.norsalio.mobile.navigation;

import com.norsalio.mobile.SignedInTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.ui.ContactActivity;
import com.norsalio.mobile.ui.HelpActivity;
import com.norsalio.mobile.ui.HelpContentActivity;
import com.norsalio.mobile.ui.HelpGetMoneyActivity;
import com.norsalio.mobile.ui.HelpLimitIncreaseActivity;
import com.norsalio.mobile.ui.HelpPrivacyPolicyActivity;
import com.norsalio.mobile.ui.HelpStoreCardActivity;
import com.norsalio.mobile.ui.HelpViewBalanceActivity;
import com.norsalio.mobile.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class HelpTest extends SignedInTest {

    /** Opens each topic of the help list and returns the screens that came up. */
    private List<Activity> openEachTopic(HelpActivity help) {
        ListView list = help.findViewById(R.id.help_list);
        // The ListView creates no rows on its own under Robolectric; populating them lets
        // performItemClick reach each row.
        shadowOf(list).populateItems();
        List<Activity> screens = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            // Each click's intent is taken before the next click, so the list index matches the
            // row index.
            Intent next = shadowOf(help).getNextStartedActivity();
            // Building from the started intent hands the screen that intent's extras, as a real
            // start would.
            screens.add(Robolectric.buildActivity(classOf(next), next).setup().get());
        }
        return screens;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class comes from the intent's component name; a missing class fails the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachHelpTopicOpensItsScreen() throws Exception {
        // No right list is given, so the server's existing rights for the merchant stay as they
        // are.
        signIn("merchant");
        SettingsActivity settings = show(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.button_help).performClick();
        Intent helpIntent = shadowOf(settings).getNextStartedActivity();
        HelpActivity help = show(HelpActivity.class, helpIntent);

        List<Activity> screens = openEachTopic(help);
        // Seven topics; HelpContentActivity comes up twice, and the two are told apart below by
        // the question each shows.
        Class<?>[] expected = {ContactActivity.class, HelpViewBalanceActivity.class, HelpLimitIncreaseActivity.class,
                HelpGetMoneyActivity.class, HelpContentActivity.class, HelpContentActivity.class,
                HelpPrivacyPolicyActivity.class};
        assertEquals(expected.length, screens.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], screens.get(i).getClass());
        }
        // Row 2 is the limit-increase screen; tapping its phone number must start ACTION_DIAL with
        // a tel: URI of the support number.
        screens.get(2).findViewById(R.id.phone_number_text).performClick();
        Intent dial = shadowOf(screens.get(2)).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + help.getString(R.string.support_phone_number), dial.getDataString());
        assertEquals(help.getString(R.string.help_process_title), text(screens.get(4), R.id.help_content_question));
        assertEquals(help.getString(R.string.help_charged_card_title), text(screens.get(5), R.id.help_content_question));
    }

    @Test
    public void storeCardUsersGetTheCardStoringTopics() throws Exception {
        // With MobileStoreCard alone the list changes: row 1 becomes the card-storing screen and
        // rows 2 and 3 are content screens.
        signIn("merchant", "MobileStoreCard");
        HelpActivity help = show(HelpActivity.class, new Intent());
        List<Activity> screens = openEachTopic(help);
        assertEquals(HelpStoreCardActivity.class, screens.get(1).getClass());
        assertEquals(help.getString(R.string.help_event_id_title), text(screens.get(2), R.id.help_content_question));
        assertEquals(help.getString(R.string.help_customer_data_title), text(screens.get(3), R.id.help_content_question));
        assertEquals(HelpPrivacyPolicyActivity.class, screens.get(4).getClass());
    }

    @Test
    public void balanceHelpRefreshesTheBalanceFromTheServer() throws Exception {
        signIn("merchant");
        // The server holds 12329 cents, which the screen must show as $123.29 once settle lets its
        // server call finish.
        server.getState().user("merchant").balance = 12329;
        HelpViewBalanceActivity balance = show(HelpViewBalanceActivity.class, new Intent());
        settle();
        assertEquals("$123.29", text(balance, R.id.help_available_balance_value));
        // The refreshed balance is also written to the current settings.
        assertTrue(app.payment.util.PaymentUtils.getCurrentSettings().getAmountAvailableBalance().contains("123.29"));
    }
}
