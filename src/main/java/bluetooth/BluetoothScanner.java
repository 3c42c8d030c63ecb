package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Bluetooth discovery broadcasts while a reader scan runs and hands each one to the
 * screen that started the scan.
 */
public class BluetoothScanner extends BroadcastReceiver {

    private BluetoothScanCallback listener;

    public BluetoothScanner() {
    }

    public void setListener(BluetoothScanCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case BluetoothDevice.ACTION_FOUND:
                listener.onDeviceFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                listener.onDiscoveryStarted();
                break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                listener.onDiscoveryFinished();
                break;
        }
    }

    /**
     * Discovery events, in the order a scan delivers them.
     */
    public interface BluetoothScanCallback {
        void onDiscoveryFinished();

        void onDiscoveryStarted();

        void onDeviceFound(BluetoothDevice device);
    }
}
