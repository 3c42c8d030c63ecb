/*
 * Shows the merchant's available balance, first from the saved user settings and then, when
 * online, from a fresh account summary fetched through ServiceExecutor. A successful fetch updates
 * the view and writes the newly formatted balance back to the settings for the next visit. A
 * failed fetch shows an error dialog and leaves the saved value on screen.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.domain.UserSettingsData;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountSummaryRequest;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GetAccountSummaryResponse;

import java.io.IOException;

import service.ServiceCallback;
import service.ServiceExecutor;
import app.payment.util.PaymentUtils;

public class HelpViewBalanceActivity extends NavigationDrawerActivity {

    private TextView balanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_help_view_balance);
        TSYSApplication.getInstance().trackScreen("HelpViewBalance");

        this.balanceView=(TextView)findViewById(R.id.help_available_balance_value);

        // Shown straight away, before any request, from the settings value that onSuccess below
        // refreshes.
        String balance = PaymentUtils.getCurrentSettings().getAmountAvailableBalance();
        balanceView.setText(displayOrPlaceholder(balance));

        // When offline, no request is made and only the saved value is shown.
        if (PaymentUtils.isNetworkConnected(this)) {
            ServiceExecutor.execute(this, new ServiceCallback<GetAccountSummaryResponse>() {
                @Override
                public GetAccountSummaryResponse executeService() throws IOException {
                    GetAccountSummaryRequest request = new GetAccountSummaryRequest();
                    request.setSessionGuid(PaymentUtils.getSessionToken());
                    return MerchantRestClient.getInstance().getAccountSummary(request);
                }

                @Override
                public void onSuccess(GetAccountSummaryResponse value) {
                    // A non-zero result code is ignored without a dialog, so the saved value stays
                    // on screen and in settings.
                    if (value.getResultCode() == 0) {
                        String zero = getResources().getString(R.string.common_zero);
                        // Balance in cents
                        long balance = Math.round(value.getAvailableBalance().doubleValue() * 100.0);

                        // A zero balance is stored as the common_zero string rather than passed to
                        // formatAmount.
                        String formattedBalance = (balance != 0) ? PaymentUtils.formatAmount(getApplicationContext(),balance ,false, true) : zero;
                        setAmountDisplay(balance, HelpViewBalanceActivity.this.balanceView);
                        
                        // Saved so the next onCreate shows this value at once.
                        UserSettingsData settingsData = PaymentUtils.getCurrentSettings();
                        settingsData.setAmountAvailableBalance(formattedBalance);
                        PaymentUtils.saveUserSettings(settingsData);
                    }
                }

                @Override
                public void handleException(Exception e) {
                    // Reached when executeService throws, for example an IOException from the
                    // request; the view keeps the saved value.
                    PaymentUtils.showErrorDialogResource(HelpViewBalanceActivity.this,HelpViewBalanceActivity.this.getSupportFragmentManager(),R.string.dialog_webservice_error);
                }
            });
        }
    }
}
