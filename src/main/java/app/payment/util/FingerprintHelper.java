/*
 * Runs fingerprint authentication through the AndroidX compat manager and reports the outcome to a
 * FingerprintCallback. The constructor binds a handler to the main looper, so authenticate has
 * results delivered on the main thread. authenticate does nothing unless hasFingerprintPermission
 * passes; otherwise it creates a fresh CancellationSignal, which cancel later fires and clears.
 * Hard errors, rejected fingers and help hints all reach the callback as onError, and a match
 * reaches it as onSuccess; with a null callback every result is dropped.
 */
package app.payment.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

@TargetApi(23)
public class FingerprintHelper extends FingerprintManagerCompat.AuthenticationCallback {

    // Cancelled in cancel() so the sensor is released when input is no longer processed
    private  CancellationSignal cancellationSignal;

    private Context context;
    private final FingerprintManagerCompat fingerprintManager;
    private final FingerprintCallback callback;
    private Handler handler;

    private void notifyError(String message) {
        if (callback == null)
            return;
        callback.onError(message);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        notifyError(errString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger comes with no message from the framework, so a fixed text is reported.
        notifyError("Error");
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Recoverable help hints are reported through onError as well, so the callback cannot tell
        // them apart from failures.
        notifyError(helpString.toString());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        if (callback == null)
            return;
        callback.onSuccess();
    }


    @TargetApi(23)
    public FingerprintHelper(Context context, FingerprintCallback cb) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
        fingerprintManager = FingerprintManagerCompat.from(context);
        callback = cb;
    }


    @TargetApi(23)
    public boolean hasFingerprintPermission()
    {
        // True only when the permission is granted, sensor hardware is present and at least one
        // fingerprint is enrolled.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else if (!fingerprintManager.isHardwareDetected()) {
            return false;
        } else if (fingerprintManager.hasEnrolledFingerprints()) {
            return true;
        }

        return false;
    }

    @TargetApi(23)
    public void authenticate(FingerprintManagerCompat.CryptoObject object) {
        if (!hasFingerprintPermission())
            return;
        cancellationSignal = new CancellationSignal();
        //noinspection MissingPermission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Flags are passed as 0; results come back to this object through the main-thread handler.
        fingerprintManager.authenticate(object, 0, cancellationSignal, this, handler);
    }


    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public interface FingerprintCallback {
        void onSuccess();
        void onError(String message);
    }
}
