/*
 * Builds the configuration objects for the card reader, the transaction rules and the payment
 * gateway, and keeps the shared TransactionManager in a static field. initTransactionManager takes
 * the built objects, fetches the TransactionManager instance, initializes it with or without
 * gateway options and stores it. getTransactionManager returns that stored reference, and
 * releaseTransactionManager disconnects and forgets it. terminalTypeFromCode turns a stored reader
 * code into the TerminalType that createTerminalConfiguration expects.
 */
package app.payment.util;

import android.content.Context;

import app.resources.AppConstants;
import app.transaction.TransactionManager;

import com.norsalio.mobile.TSYSApplication;
import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norvivan.payments.library.domain.TerminalConfiguration;
import com.norvivan.payments.library.domain.TransactionConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import account.Region;
import enums.Capability;
import enums.CountryCode;
import errors.TransactionException;
import gatewaytypes.GatewayType;
import options.CacheSettings;
import options.GatewayOptions;
import payment.codes.CardholderAuthCapability;
import payment.codes.CurrencyCode;
import payment.codes.ReceiptCapability;
import payment.codes.TerminalOperatingEnvironment;
import types.ConnectionType;
import types.TerminalType;

/**
 * File contains the static methods used to set up the reader and gateway objects.
 */
public final class TransactionFactory {

    private static final String LOG_TAG = "r5.q";

    private static TransactionManager transactionManager;

    public static GatewayOptions createGatewayOptions() {

        CacheSettings cacheSettings = new CacheSettings(true, 10 * 60 * 1000, TimeUnit.HOURS);

        // The options are tied to the current user by their name, norsalio_ followed by the user
        // id, for example norsalio_42.
        GatewayOptions gatewayOptions = new GatewayOptions(
						TSYSApplication.getInstance(),
                        "norsalio_" + PaymentUtils.getUserId(),
                        "password",
						cacheSettings,
                        GatewayType.NORSALIO);


        return gatewayOptions;
    }

    public static PaymentGatewayConfiguration createGatewayConfiguration(boolean frontEndOnly) {

        PaymentGatewayConfiguration gatewayConfig = new PaymentGatewayConfiguration();

        gatewayConfig.setGatewayType(GatewayType.NORSALIO);
        Map<String, Object> credentials = new HashMap<>();
        // Front-end-only configurations carry no session_token; every other credential is added in
        // both cases.
        if (!frontEndOnly)
        {
            credentials.put("session_token", PaymentUtils.getSessionToken());
        }
        // Credential values are read from PaymentUtils at call time, so a configuration built
        // earlier keeps the values from that moment.
        credentials.put("username", PaymentUtils.getUserId());
        credentials.put("password", AppConstants.PASSWORD);
		credentials.put("pin", PaymentUtils.getPinKey());
        // Without a session the gateway signs in with the PIN token and PIN.
        credentials.put("pin_token", PaymentUtils.getPinToken());

        gatewayConfig.setGatewayCredentials(credentials);

        return gatewayConfig;

    }

    public static TransactionConfiguration createTransactionConfiguration() {
        TransactionConfiguration transactionConfig = new TransactionConfiguration();

        // Chip, swipe and manual entry are all enabled, and host processing waits for the user's
        // confirmation.
        transactionConfig.setChipEnabled(true);
        transactionConfig.setMagStripeEnabled(true);
        transactionConfig.setManualEntryEnabled(true);
        transactionConfig.setUserConfirmationForHostProcessingEnabled(true);

        // With no session region the US codes are applied as well
        Region session = TSYSApplication.getInstance().getSession();
        if (session != null)
        {
            // USA, MASTER_MERCHANT and COMMISSIONS fall through to the US country and USD
            // currency; any other region returns without setting either.
            switch (session)
            {
                case USA:
                case MASTER_MERCHANT:
                case COMMISSIONS:
                    break;
                default:
                    return transactionConfig;
            }
        }

        transactionConfig.setCountryCode(CountryCode.US);
        transactionConfig.setCurrencyCode(CurrencyCode.USD);

        return transactionConfig;
    }

    public static TerminalConfiguration createTerminalConfiguration(TerminalType type) {

        // A null type, which terminalTypeFromCode returns for unknown codes, yields no
        // configuration.
        if (type == null)
            return null;

        TerminalConfiguration terminalConfig = new TerminalConfiguration();

        terminalConfig.setTerminalType(type);
        terminalConfig.setCapability(Capability.MAGSTRIPE_ICC_KEYED_ENTRY_ONLY);
        terminalConfig.setOutputCapability(ReceiptCapability.PRINTING_AND_DISPLAY);
        terminalConfig.setAuthenticationCapability(CardholderAuthCapability.NO_CAPABILITY);
        terminalConfig.setOperatingEnvironment(TerminalOperatingEnvironment.ON_MERCHANT_PREMISES_ATTENDED);
        // Audio-jack readers need no host, and Bluetooth readers get the saved reader address as
        // their host. Types not listed here get no connection type.
        switch (type) {
            case ROAM_G5X_TSYS_DECRYPTION:
            case SYVIVIA_ADYNAMO:
                terminalConfig.setConnectionType(ConnectionType.AUDIO_JACK);
                break;

            case BBPOS_C2X:
            case INGENICO_MOBY_3000:
            case INGENICO_MOBY_3000_NORSALIO:
                terminalConfig.setConnectionType(ConnectionType.BLUETOOTH);
                final String address = PaymentUtils.getCurrentSettings().getBluetoothReaderAddress();
                terminalConfig.setHost(address);
                break;
        }

        return terminalConfig;
    }

    /**
     * Returns null before the first initTransactionManager call.
     */
    public static TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public static TransactionManager initTransactionManager(Context context, TransactionConfiguration transactionConfig, TerminalConfiguration terminalConfig, PaymentGatewayConfiguration gatewayConfig,
                                                             GatewayOptions gatewayOptions) {
        LogHelper.write(LOG_TAG, "initTransactionManager() called");

        transactionManager = TransactionManager.getInstance();
        try {
            // Without gateway options the manager is set up with the plain initialize call;
            // otherwise initializeWithSaf also receives the options.
            if(gatewayOptions == null) {
                transactionManager.initialize(context, terminalConfig, transactionConfig, gatewayConfig);
            }
            else {
                transactionManager.initializeWithSaf(context, terminalConfig, transactionConfig, gatewayConfig, gatewayOptions);
            }
        } catch (TransactionException e) {
            // A failed initialization is only logged, so the caller still gets the manager back
            // and cannot tell from the return value that it failed.
            LogHelper.write(LOG_TAG, e);
        }

        return transactionManager;
    }

    public static TerminalType terminalTypeFromCode(int reader) {
        // Codes 0 to 3 map to the four reader types below; any other code gives null.
        switch(reader)
        {
            case 0: return TerminalType.ROAM_G5X_TSYS_DECRYPTION;
            case 1: return TerminalType.SYVIVIA_ADYNAMO;
            case 2: return TerminalType.BBPOS_C2X;
			case 3: return TerminalType.INGENICO_MOBY_3000_NORSALIO;
            default: return null;
        }
    }

    public static void releaseTransactionManager() {
        if (transactionManager != null) {
            // Disconnects before dropping the reference; afterwards getTransactionManager returns
            // null until initTransactionManager runs again.
            transactionManager.disconnect();
            transactionManager = null;
        }
    }
}
