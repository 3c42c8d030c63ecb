package com.norsalio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import merchant.server.MerchantServer;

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
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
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

    /** Creates and shows an activity for an intent. */
    protected static <T extends Activity> T show(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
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
}
