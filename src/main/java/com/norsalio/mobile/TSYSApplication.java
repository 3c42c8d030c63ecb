/*
 * Configures crash reporting, SDK logging, the merchant REST client, encryption and the per-user
 * database when the process starts, then records an app-launch analytics event. Once onCreate has
 * run, the application is reachable process-wide through getInstance, and it holds mutable session
 * state that other code sets and reads: region, granted rights, launch time, ready flag and
 * current activity name. Analytics go through a tracker that is created lazily and cached.
 * trackEvent and trackScreen are synchronized on this object, and they prefix their labels and
 * screen names with the session region when one is set.
 */
package com.norsalio.mobile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norsalio.sdk.mobile.service.merchant.client.MerchantRestClient;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.GrantedRight;
import com.norsalio.sdk.transaction.DatabaseManager;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.utils.EncryptionManager;
import com.norsalio.sdk.utils.LibraryConfigHelper;

import java.lang.reflect.Field;

import androidx.multidex.MultiDexApplication;

import timber.log.Timber;

import account.Region;

import app.payment.util.SettingsStore;
import app.payment.util.PaymentUtils;

import payment.Receipt2;

import v1.c_2;
import v1.d_2;
import v1.g_2;

public class TSYSApplication extends MultiDexApplication {
	/**
	 * Assigned in onCreate, so getInstance returns null if it is called before the framework has
	 * created the application.
	 */
	private static TSYSApplication instance;
	
	private long launchTime; 
	private GrantedRight[] grantedRights;
	/**
	 * Holds the toString of the last activity passed to setActivityName, which isCurrentActivity
	 * compares against.
	 */
	private String activityName;
    /**
     * Null until setSession is called; when set, its toString is prefixed to event labels, note
     * text and screen names.
     */
    private Region session;
    /**
     * Created on the first getTracker call and reused afterwards.
     */
    private g_2 tracker;

    private boolean ready = false;
    private boolean started = false;
    private boolean processingEnabled;

    @Override
    public void onCreate(){
		super.onCreate();

		// Published first so that code run by the later steps of onCreate can already reach the
		// application through getInstance.
		instance=this;

        FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
        instance.setCrashlyticsCollectionEnabled(true);

        LibraryConfigHelper.setDebugMode(false);

        g7.c_2.a(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                Log.d("GlobalMobileSdk", message);
            }
        });

        g7.c_2.d(false);
        g7.c_2.e(false);

        // A setting may point the client at another server (the stand-in on this machine for runs and tests).
        MerchantRestClient.init(System.getProperty("merchant.base.url", "https://mobileapi.merchant.example/"));

        // When SettingsStore reports the key missing, initEncryption clears every stored setting
        // and then initialises the manager. Otherwise the manager is initialised with the same
        // alias and key store without clearing anything, so existing settings are kept.
        if (SettingsStore.isEncryptionKeyMissing()) {
            initEncryption();
        } else {
            EncryptionManager.getInstance().initialize(this, "norsalio", "AndroidKeyStore");
        }

        // Runs after encryption setup; no database is opened unless a user id is already stored.
        initDatabase();

        if (LibraryConfigHelper.isDebug()) {
            LogHelper.setContext(this);
            LogHelper.setFileLoggingEnabled(true);
        }

		//disable menu key for android devices with no hardware menu key
		try {
			// Reflection forces the private sHasPermanentMenuKey field of this context's
			// ViewConfiguration to false. Any reflection failure is caught below, and start-up
			// continues.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e) {/* field not available; keep the default */}

		//initial track for app launch
        Receipt2 receipt2 = new Receipt2("AppLaunch", "AppLaunch", Build.MODEL + "/" + Build.VERSION.RELEASE);
		receipt2.withLines(null).withTitle("AppLaunch").withSubtitle("AppLaunch");
		// Goes through trackEvent like any other event; session is still null here because nothing
		// has called setSession yet, so no prefix is added.
		trackEvent(receipt2);
	}
	
	public static TSYSApplication getInstance(){
		return instance;
	}

    public boolean isReady() {
        return ready;
    }

    /**
     * Wipes all saved settings before initialising the encryption manager, so callers lose every
     * stored value.
     */
    public void initEncryption() {
        SettingsStore.clearAll();
        EncryptionManager.getInstance().initialize(this, "norsalio", "AndroidKeyStore");
    }

    public Region getSession() {
        return session;
    }

    // Gets the shared analytics tracker
    public g_2 getTracker()
    {
        // The lazy creation is not synchronized itself, but both tracking methods that call it are
        // synchronized on this application.
        if (tracker == null)
        {
    		tracker = v1.b_2.i(this).k("UA-00000000-0");
        	try
        	{
        		// The app's version name is passed to the tracker. A missing package entry is only
        		// logged, and the tracker is still cached and returned.
        		tracker.i(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        	}
        	catch (PackageManager.NameNotFoundException ex)
        	{
        		Log.d(this.getClass().getSimpleName(), ex.getMessage());
        	}
        }
        return tracker;
    }

	public long getLaunchTime() {
		return launchTime;
	}
	
	public GrantedRight[] getGrantedRights() {
		return grantedRights;
	}

    public void initDatabase() {
        // DatabaseManager.init receives the stored user id together with a configuration that
        // allows saving.
        if (!TextUtils.isEmpty(PaymentUtils.getUserId())) {
            DatabaseManager.Configuration configuration = new DatabaseManager.Configuration();
            configuration.setSaveAllowed(true);

            DatabaseManager.init(this, PaymentUtils.getUserId(), configuration);
        }
    }

	public boolean isCurrentActivity(Activity activity) {
		// Compares toString values, so it returns false until setActivityName has been called.
		// With Object's default toString, a new instance of the same activity class gives a
		// different string.
		String activityString = activity.toString();
		return activityString.equals(activityName);
	}
	
	/**
	 * Sends an analytics event built from the given receipt.
     * @param receipt event title, labels, code, value and custom lines
	 */	
    public synchronized void trackEvent(Receipt2 receipt)
    {
        // A null receipt is ignored and nothing is sent.
        if (receipt == null)
        {
            return;
        }

        // Build and send an Event.
        g_2 tracker = getTracker();
        tracker.p(receipt.getTitle());
        d_2 hitBuilder = new d_2();
        // The session string and subtitle are joined with no separator; for example, a region
        // printing as EU and the subtitle Launch give EULaunch.
        String label = (getSession() == null) ? receipt.getSubtitle() : (getSession().toString() + receipt.getSubtitle());
        hitBuilder.e(label);
        String subcategory = (getSession() == null) ? receipt.getNote() : (getSession().toString() + receipt.getNote());
        hitBuilder.d(subcategory);

        hitBuilder.f(receipt.getCode());
        hitBuilder.g(receipt.getTimestamp());

        // Keys 1, 2 and 4 of the receipt's lines receive the device model, the OS release and, if
        // a session is set, the session string.
        receipt.getLines().append(1, Build.MODEL);
        receipt.getLines().append(2, Build.VERSION.RELEASE);

        if (getSession() != null) {
            receipt.getLines().append(4, getSession().toString());
        }

        // Set all additional parameters for the event
        if (receipt.getLines()!=null) {
            // Null entries are skipped; every other entry is passed along with its dimension key.
            for (int i=0;i<receipt.getLines().size(); i++) {
                if (receipt.getLines().valueAt(i)!=null) {
                    hitBuilder.c(receipt.getLines().keyAt(i), receipt.getLines().valueAt(i));
                }
            }
        }
        // The built event is handed to the tracker only after every non-null line has been copied
        // in.
        tracker.d(hitBuilder.a());
    }

    /**
     * Prefixes the session string with no separator, like trackEvent.
     */
    public synchronized void trackScreen(String screenName)
    {
        // Create a screenview with the default tracker.
        g_2 tracker = getTracker();
        // Set the screen name to be tracked based on the current screen.
        tracker.p(getSession() != null ? getSession() + screenName : screenName);
        tracker.d(new c_2().a());
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public void setSession(Region session) {
        this.session = session;
        // Also hands the region to PaymentUtils. Later events and screen names are prefixed
        // with it.
        PaymentUtils.setAccountType(session);
    }

    public void setActivityName(Activity activity) {
    	// Stores only the string, so no reference to the activity itself is kept here.
    	activityName = activity.toString();
    }

    public void setProcessingEnabled(boolean enabled) {
        processingEnabled = enabled;
    }

    public void setLaunchTime(long timestamp) {
		launchTime = timestamp;
	}
	
	public void setGrantedRights(GrantedRight[] rights) {
		grantedRights = rights;
	}
}
