package com.norsalio.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.transaction.models.PaymentGatewayConfiguration;
import com.norvivan.payments.library.domain.CardholderInteractionRequest;
import com.norvivan.payments.library.domain.TerminalInfo;
import com.norvivan.payments.library.domain.TransactionResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.callback.ResponseCallback;
import app.entities.SafTransaction;
import app.payment.util.CurrentTransactionHolder;
import app.payment.util.TransactionFactory;
import app.transaction.TransactionManager;
import app.ui.AlertDialogFragment;
import callbacks.TransactionCallbacks;
import errors.ErrorMessage;
import gatewaytypes.GatewayType;
import merchant.server.MerchantServer;
import merchant.server.MerchantState;
import simulator.SimulatedReader;
import terminal.TerminalConnectionCallbacks;
import types.TransactionStatus2;
import util.TaskRunner;

/**
 * Base of the app's tests: the app starts as on a device (TestTSYSApplication: security providers and the manifest's
 * content providers first), and each test talks to a fresh stand-in merchant server that the client is pointed at,
 * as the start command does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = TestTSYSApplication.class,
        shadows = ShadowGoogleApiAvailability.class)
public abstract class AppTest {
    protected MerchantServer server;

    @Before
    public void startServer() throws Exception {
        server = MerchantServer.start();
        System.setProperty("merchant.base.url", server.getBaseUrl());
        // the application was created before this method; point its client where its onCreate would now
        MerchantRestClient.init(server.getBaseUrl());
        // a test starts as a new app process does: no sale, payment session, reader link or card left over
        CurrentTransactionHolder.clear();
        TransactionFactory.releaseTransactionManager();
        TransactionManager.getInstance().disconnect();
        for (int i = 0; i < 100 && TransactionManager.getInstance().isTerminalConnected(); i++) {
            Thread.sleep(20);
        }
        // the link is closed on the task thread: what is queued there runs before the test's own link is made
        CountDownLatch drained = new CountDownLatch(1);
        TaskRunner.getInstance().execute(drained::countDown);
        drained.await(2, TimeUnit.SECONDS);
        SimulatedReader.get().present(null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The gateway configuration the engine is given: the merchant gateway with a fresh server session of the user. */
    protected PaymentGatewayConfiguration gatewayFor(MerchantState.User user) {
        PaymentGatewayConfiguration gateway = new PaymentGatewayConfiguration();
        gateway.setGatewayType(GatewayType.NORSALIO);
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("session_token", server.getState().openSession(user).guid);
        gateway.setGatewayCredentials(credentials);
        return gateway;
    }

    /** Runs the main looper, including delayed work, for the given time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs posted work until background calls (the service executor) have delivered, up to a few seconds. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs work on a thread of its own and returns its result (the app's stores refuse the main thread). */
    protected static <T> T onWorker(Callable<T> work) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(work).get();
        } finally {
            worker.shutdown();
        }
    }

    /** Creates and shows an activity for an intent. */
    protected static <T extends Activity> T show(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the PIN digit by digit as the keypad does. */
    protected static void enterPin(Activity screen, String pin) {
        int[] ids = {R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4};
        for (int i = 0; i < 4; i++) {
            EditText field = screen.findViewById(ids[i]);
            field.requestFocus();
            field.setText(pin.substring(i, i + 1));
        }
        idle(100);
    }

    /** The dialog an AlertDialogFragment shows, or null. */
    protected static Dialog alertDialog(FragmentActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AlertDialogFragment.TAG);
        return fragment == null ? null : fragment.getDialog();
    }

    protected static String alertMessage(FragmentActivity activity) {
        return ((TextView) alertDialog(activity).findViewById(R.id.alertMessage)).getText().toString();
    }

    /** Taps the right (positive) button of the shown AlertDialogFragment. */
    protected static void confirmAlert(FragmentActivity activity) {
        alertDialog(activity).findViewById(R.id.alertRightButton).performClick();
        idle(100);
    }

    /**
     * Follows the activities that the app starts, as Android would, beginning with the given one, and returns the
     * last one (the screen that stays).
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity activity) throws Exception {
        for (int step = 0; step < 20; step++) {
            idle(6000);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        return activity;
    }

    /**
     * Records, in order, what TransactionManager hands back: error messages, the terminal, cardholder interactions,
     * responses, status updates and store-and-forward results.
     */
    public static class Recorder implements TransactionCallbacks, TerminalConnectionCallbacks, ResponseCallback {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Override
        public void onError(ErrorMessage error) {
            events.add(error.getMessage());
        }

        @Override
        public void onResult(ErrorMessage error) {
            events.add(error.getMessage());
        }

        @Override
        public void onConnected(TerminalInfo terminalInfo) {
            events.add(terminalInfo);
        }

        @Override
        public void onCardholderInteractionRequested(CardholderInteractionRequest interaction) {
            events.add(interaction);
        }

        @Override
        public void onTransactionComplete(TransactionResponse response) {
            events.add(response);
        }

        @Override
        public void onStatusUpdate(TransactionStatus2 status) {
            events.add(status);
        }

        @Override
        public void onSafTransactionsRetrieved(List<SafTransaction> safTransactions) {
            events.add(safTransactions);
        }

        @Override
        public void onProcessingCompleted(List<TransactionResponse> responses) {
            events.add(responses);
        }

        /** Runs the main looper until an event of the type arrives, for up to five seconds; null if none does. */
        public <T> T await(Class<T> type) throws InterruptedException {
            return type.cast(await(type::isInstance));
        }

        /** The first answer that is not a status update, waiting as await does; fails when none comes. */
        public Object first() throws InterruptedException {
            Object answer = await(event -> !(event instanceof TransactionStatus2));
            assertNotNull("no answer", answer);
            return answer;
        }

        private Object await(Predicate<Object> wanted) throws InterruptedException {
            for (int i = 0; i < 250; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Object event : events) {
                    if (wanted.test(event)) {
                        return event;
                    }
                }
                Thread.sleep(20);
            }
            return null;
        }
    }
}
