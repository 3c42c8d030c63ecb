package com.norsalio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.ContentProvider;

import org.robolectric.Robolectric;

import host.HostSecurity;

/**
 * The app as a device starts it: before Application.onCreate, Android has its security providers, has granted the
 * normal permissions, has Google Play services installed and creates the content providers the manifest declares
 * (Firebase's init provider, androidx.startup's WorkManager initializer). Robolectric does none of these, so this
 * subclass does them first and then runs the app's own onCreate unchanged.
 */
public class TestTSYSApplication extends TSYSApplication {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        HostSecurity.install();
        // normal permissions are granted at install
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.USE_FINGERPRINT, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WAKE_LOCK);
        // a device comes with Google Play services
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(getPackageManager()).installPackage(playServices);
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
