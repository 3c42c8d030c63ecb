/*
 * Checks rules beneath the payment screens. It checks the callback CallbackUrlHelper sends for a
 * launch-URL sale and which ZIP codes enable Next on the key-in card screen under a given
 * currency. It also checks the names of three ISO currency numbers and how a typed card number is
 * masked. Tests that read currency settings set the user id before the currency number.
 */
package com.norsalio.mobile.payments.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.norsalio.mobile.AppTest;
import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.mobile.ui.KeyInCardActivity;

import org.junit.Test;

import app.payment.util.CallbackUrlHelper;
import app.payment.util.PaymentUtils;
import payment.TransactionData2;

/**
 * Rules the payment screens rest on: what the launch-URL callback carries, and the ZIP codes the card screen takes.
 */
public class PaymentRulesTest extends AppTest {

    @Test
    public void callbackCarriesTheAuthCodeAndNeedsTheUrlFlow() {
        TransactionData2 sale = new TransactionData2();
        sale.setAmount(500);
        sale.setAuthCode("A1B2C3");
        Intent host = new Intent().putExtra("url_callback", "https://shop.example/done");
        // With a callback URL but no url_scheme_flow flag, no callback is sent and the helper
        // returns false.
        assertFalse(CallbackUrlHelper.sendCallbackWithTransaction(TSYSApplication.getInstance(), host, sale));

        host.putExtra("url_scheme_flow", true);
        assertTrue(CallbackUrlHelper.sendCallbackWithTransaction(TSYSApplication.getInstance(), host, sale));
        // The callback goes out as an activity start whose "launch_url" extra holds the whole URL,
        // with the sale's auth code and success as query parameters.
        Uri callback = Uri.parse(shadowOf(TSYSApplication.getInstance()).getNextStartedActivity().getStringExtra("launch_url"));
        assertEquals("A1B2C3", callback.getQueryParameter("authCode"));
        assertEquals("true", callback.getQueryParameter("success"));
    }

    @Test
    public void cardScreenTakesFiveCharacterZipsInUsDollarsAndPostalCodesElsewhere() {
        PaymentUtils.setUserId("merchant");
        // 840 is the ISO 4217 number for US dollars.
        PaymentUtils.setCurrencyCountryNumber(840);
        // Under it only five characters pass: "3030" is one short, and the postal code with a
        // space is refused.
        assertAccepted(new boolean[]{false, true, false}, zips("3030", "30301", "K1A 0B1"));
        PaymentUtils.setCurrencyCountryNumber(124);
        // Under 124, "K1A 0B1" and the six digits "123456" pass, and "D1A 0B1" does not.
        assertAccepted(new boolean[]{true, true, false}, zips("K1A 0B1", "123456", "D1A 0B1"));
    }

    @Test
    public void caribbeanCurrenciesResolveByTheirIsoNumbers() {
        PaymentUtils.setUserId("merchant");
        PaymentUtils.setCurrencyCountryNumber(388);
        assertEquals("JMD", PaymentUtils.getCurrencyName(TSYSApplication.getInstance()));
        PaymentUtils.setCurrencyCountryNumber(780);
        assertEquals("TTD", PaymentUtils.getCurrencyName(TSYSApplication.getInstance()));
        PaymentUtils.setCurrencyCountryNumber(532);
        assertEquals("ANG", PaymentUtils.getCurrencyName(TSYSApplication.getInstance()));
        // No assertion: formatting an amount in the last currency set only has to return without
        // throwing.
        PaymentUtils.formatAmount(TSYSApplication.getInstance(), 1234, false, false);
    }

    @Test
    public void deletingFromTheCardNumberCutsTheDigitAtTheCursor() {
        PaymentUtils.setUserId("merchant");
        PaymentUtils.setCurrencyCountryNumber(840);
        KeyInCardActivity card = show(KeyInCardActivity.class, new Intent(TSYSApplication.getInstance(), KeyInCardActivity.class));
        EditText number = card.findViewById(R.id.key_in_card_number_text);
        // Digits are appended one at a time, so the field's formatting runs after each keystroke.
        for (char digit : "4921111111111112".toCharArray()) {
            number.append(String.valueOf(digit));
        }
        number.getText().delete(number.length() - 1, number.length());
        number.append("1");
        // After the last digit is replaced with 1, the field shows groups of four with the first
        // six and last four digits kept and the rest as asterisks.
        assertEquals("4921 11** **** 1111", number.getText().toString());
        number.setSelection(2);
        // Deleting the 9 leaves 15 digits, which regroup as 4-4-4-3 with the same six-and-four
        // masking: "4211 11** ***1 111".
        number.getText().delete(1, 2);
        assertEquals("4211 11** ***1 111", number.getText().toString());
        number.setSelection(0, number.length());
        // Deleting a selection of the whole text leaves the field empty, with no separators or
        // asterisks left.
        number.getText().delete(0, number.length());
        assertEquals("", number.getText().toString());
    }

    /** Whether Next is enabled after each ZIP typed on a fresh card screen. */
    private static boolean[] zips(String... zips) {
        boolean[] accepted = new boolean[zips.length];
        // One screen serves all the ZIPs, so each setText replaces the previous one and the button
        // state is read after each.
        KeyInCardActivity card = show(KeyInCardActivity.class, new Intent(TSYSApplication.getInstance(), KeyInCardActivity.class));
        for (int i = 0; i < zips.length; i++) {
            ((EditText) card.findViewById(R.id.key_in_card_zip_text)).setText(zips[i]);
            accepted[i] = card.findViewById(R.id.key_in_card_next_button).isEnabled();
        }
        return accepted;
    }

    private static void assertAccepted(boolean[] expected, boolean[] actual) {
        // Comparing the string forms puts both whole arrays in any failure message.
        org.junit.Assert.assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }
}
