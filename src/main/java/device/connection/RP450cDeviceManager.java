/*
 * Drives pairing of the RP450c reader. startPairing stores a listener and runs PairTask on a
 * background thread. PairTask asks the reader over the audio jack for its Bluetooth address and
 * name, then opens a Bluetooth connection to that address. If the Bluetooth stack reports a
 * passkey, pairFromAudio reads pairing data from the reader, posts it to the listener and waits up
 * to 30 seconds for onPasskeyConfirmed before telling the reader whether the keys matched. Results
 * reach the listener through runnables posted to the main looper; pairingListener,
 * passkeyCondition and notifyPairFailedCondition are shared across the caller, task and main
 * threads.
 */
package device.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import util.HexUtils;
import util.Log2;
import vellerel.CommunicationManager;
import config.DeviceInfo;
import vellerel.listener.AudioJackPairingListener;
import vellerel.listener.ReaderTask;
import x5.ChannelType;
import types.ErrorCode;
import constants.ReaderModel;
import api.ReaderInfo;
import api.ReaderProvider;
import api.TerminalOps;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class RP450cDeviceManager extends BaseDeviceManager {
    private static final String TAG = "RP450cDeviceManager";

    /**
     * One instance per process, created lazily by getInstance and dropped by release.
     */
    private static ReaderProvider sInstance;
    /**
     * Created for each pairing request and opened by onPasskeyConfirmed to wake pairFromAudio. It
     * is set to null when the passkey exchange ends or pairing fails, so a later confirmation is
     * counted as a mismatch.
     */
    private ConditionVariable passkeyCondition;
    /**
     * Set by onPasskeyConfirmed and read by pairFromAudio after its wait; pairFromAudio resets it
     * to false when it finishes.
     */
    private boolean passkeyMatched;
    /**
     * Holds either a ReaderTask or an AudioJackPairingListener. While it is non-null, startPairing
     * ignores new requests; the success and failure notifiers clear it.
     */
    private Object pairingListener;
    /**
     * Created at the start of each PairTask run. pairFromAudio opens it when it ends, so the
     * failure path can wait for an audio exchange still in progress before reporting.
     */
    private ConditionVariable notifyPairFailedCondition;

    /**
     * Private, so instances come only from getInstance.
     */
    private RP450cDeviceManager(CommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    /**
     * Describes the paired reader for ReaderTask listeners, always as an RP450c on the Bluetooth
     * channel.
     */
    private DeviceInfo createPairingInfo(String deviceName, String macAddress) {
        return new DeviceInfo(
                ReaderModel.RP450c,
                ChannelType.Bluetooth,
                deviceName, macAddress
        );
    }

    /**
     * Reports a failed pairing. If an audio channel is given, any pending exchange is cancelled
     * and the reader is sent '#','3',0 with a 5 second timeout before the channel is closed; this
     * is the counterpart of the '#','3',1 sent after a match.
     */
    private void notifyPairFailed(final AudioChannel audioChannel) {
        Log2.debug(TAG, "notifyPairFailed");
        // Cleared first, so a late onPasskeyConfirmed stores false instead of waking a waiter.
        passkeyCondition = null;
        if (audioChannel != null) {
            byte sendData[] = {'#', '3', 0};
            int ret = audioChannel.cancelExchange();
            Log2.debug(TAG, "notifyPairFailed::cancelExchange, ret: " + ret);
            ret = audioChannel.exchangeData(sendData, 5000);
            Log2.debug(TAG, "notifyPairFailed::exchangeData, ret: " + ret);
            audioChannel.close();
            Log2.debug(TAG, "notifyPairFailed::close ");
        }

        // Listener callbacks run on the main looper after 100 ms, not on the pairing thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // ReaderTask is tested first, so an object implementing both interfaces gets the
                // ReaderTask callback.
                if (pairingListener instanceof ReaderTask) {
                    Log2.debug(TAG, "notifyPairConfirmation with AudioJackPairingListenerWithDevice");
                    ((ReaderTask) pairingListener).onPairFailed();
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    Log2.debug(TAG, "notifyPairConfirmation with AudioJackPairingListener");
                    ((AudioJackPairingListener) pairingListener).onPairFailed();
                } else {
                    Log2.debug(TAG, "No pairingListener to call for onPairFailed");
                    // Returns before the reset because there is no known listener to release.
                    return;
                }

                pairingListener = null;
            }
        }, 100);
    }

    /**
     * Hands the pairing data read from the reader and the zero-padded passkey to the listener on
     * the main thread. The listener is kept because pairing continues until onPasskeyConfirmed
     * answers.
     */
    private void notifyPairConfirmation(
            final String pairingData,
            final String pairingCode,
            final String deviceName,
            final String address) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log2.debug(TAG, "notifyPairConfirmation");
                if (pairingListener instanceof ReaderTask) {
                    ((ReaderTask) pairingListener).onPairConfirmation(pairingData, pairingCode, createPairingInfo(deviceName, address));
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairConfirmation(pairingData, pairingCode);
                }
            }
        }, 100);
    }

    /**
     * Reports success on the main thread, then clears the listener so a new startPairing is
     * accepted.
     */
    private void notifyPairSuccess(final String deviceName, final String macAddress) {
        Log2.debug(TAG, "notifyPairSuccess");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pairingListener instanceof ReaderTask) {
                    ((ReaderTask) pairingListener).onPairSucceeded(createPairingInfo(deviceName, macAddress));
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    ((AudioJackPairingListener) pairingListener).onPairSucceeded();
                }

                pairingListener = null;
            }
        }, 100);
    }

    /**
     * Without a context no audio or Bluetooth manager can be obtained, so the request fails at
     * once. Otherwise a fresh passkeyCondition is created before the task starts, so a
     * confirmation can be received.
     */
    private void requestPairing() {
        if (context != null) {
            passkeyCondition = new ConditionVariable();
            new PairTask().execute();
        } else {
            Log2.debug(TAG, "notifyPairFailed::request pairing failed");
            notifyPairFailed(null);
        }
    }

    /**
     * Receives the answer to the passkey confirmation. It stores the answer and wakes
     * pairFromAudio only while a passkey wait is set up; otherwise the answer is dropped and
     * passkeyMatched is forced to false.
     */
    @Override
    public void onPasskeyConfirmed(Boolean passkeyValid) {
        if (passkeyCondition != null) {
            this.passkeyMatched = passkeyValid;
            passkeyCondition.open();
        } else {
            this.passkeyMatched = false;
        }
    }

    /**
     * Later calls return the existing instance and ignore the argument until release clears it.
     */
    public static ReaderProvider getInstance(CommunicationManager communicationManager) {
        if (sInstance == null) {
            sInstance = new RP450cDeviceManager(communicationManager);
        }

        return sInstance;
    }

    @Override
    public boolean release() {
        // Clearing the singleton lets the next getInstance build a new manager.
        sInstance = null;
        return super.release();
    }

    public ReaderInfo getState() {
        return getReaderInfo();
    }

    @Override
    public ReaderModel getReaderModel() {
        return ReaderModel.RP450c;
    }

    @Override
    protected boolean supportsAudioJack() {
        return true;
    }

    @Override
    protected boolean supportsBluetooth() {
        return true;
    }

    @Override
    protected boolean supportsTerminalOps() {
        return true;
    }

    @Override
    protected boolean supportsUsb() {
        return true;
    }

    @Override
    public void startPairing(ReaderTask pairingListener) {
        // A second request while one is pending is ignored without any callback.
        if (this.pairingListener == null) {
            this.pairingListener = pairingListener;
            requestPairing();
        }
    }

    public TerminalOps createDevice() {
        return getTerminalOps();
    }

    /**
     * Wraps the audio-jack manager as a blocking request/response channel. exchangeData sends
     * bytes and waits on dataCondition, which the callback opens on data, error or timeout;
     * received bytes collect in a list guarded by dataLock.
     */
    private class AudioChannel{
        final  CommunicationCallBack communicationCallback = new CommunicationCallBack
                () {
            @Override
            public void onError(int errorFlag, String errorDesc) {
                Log2.debug("audioCommunicationCallback", "onError--code=" + errorFlag + ", " +
                        "description:" + errorDesc);
                final ErrorCode errorCode = ErrorCode.fromCode(errorFlag);
                // Only these four codes, which signal loss of the audio link or device, also start
                // closing the device; any error still ends the wait.
                if(ErrorCode.AUDIO_STREAM_INTERRUPTED == errorCode
                        || ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode
                        || ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode
                        || ErrorCode.DEVICE_NOT_DETECTED == errorCode) {

                    startCloseDeviceTask(errorDesc);
                }

                // A nonzero resultCode makes exchangeData return 1 instead of the send result.
                resultCode = 1;
                dataCondition.open();
            }

            @Override
            public void onProgress(byte[] bytes) {
                Log2.debug("audioCommunicationCallback", "onProgress--data len=" + bytes.length);
                Log2.debug("audioCommunicationCallback", "onProgress--data=" +
                        HexUtils.toHexString(bytes));
            }

            @Override
            public void onReceive(byte[] bytes) {
                Log2.debug("audioCommunicationCallback", "audioUtil::onReceive--rcv data len=" +
                        bytes.length);
                Log2.debug("audioCommunicationCallback", "audioUtil::onReceive--rcv data=" +
                        HexUtils.toHexString(bytes));
                // Appending under the lock keeps readData and receivedCount from seeing a partly
                // added chunk.
                dataLock.lock();
                for (final byte b : bytes) {
                    receivedBytes.add(b);
                }
                dataLock.unlock();
                // Opening the condition after the append lets a waiting exchangeData return once
                // the first chunk arrives; later chunks keep adding to the buffer.
                dataCondition.open();
            }

            @Override
            public void onSendOK() {
                Log2.debug("audioCommunicationCallback", "onSendOK");
            }

            @Override
            public void onTimeout() {
                Log2.debug("audioCommunicationCallback", "onTimeout");
                // 2 marks a timeout reported by the manager, distinct from 1 for an error.
                resultCode = 2;
                dataCondition.open();
            }
        };

        /**
         * Holds bytes in arrival order across all callbacks; readData consumes them from the
         * front.
         */
        private final List<Byte> receivedBytes = new ArrayList<>();
        private AudioJackManager audioManager = null;

        private ConditionVariable dataCondition = null;
        private int resultCode = 0;
        private Lock dataLock = null;

        /**
         * Gets the audio-jack manager for the current context; the buffer starts empty and no
         * result is pending.
         */
        public AudioChannel(){
            audioManager = (AudioJackManager) CommunicationManagerBase.getInstance
                    (CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK,
                            context);
            dataCondition = new ConditionVariable();
            resultCode = 0;
            dataLock = new ReentrantLock();
            receivedBytes.clear();
        }

        public int cancelExchange(){
            return audioManager.cancelExchange();
        }

        // Returns -1 on timeout, the callback's error code if one was reported, else the send result.
        public int exchangeData(final byte[] bytes, int timeout){
            List<Byte> lsSend = new ArrayList<>();
            // Reset so a result from an earlier exchange doesn't carry into this one.
            resultCode = 0;
            for (final byte b : bytes) {
                lsSend.add(b);
            }

            int ret = audioManager.exchangeData(lsSend, timeout,communicationCallback);
            // Waits up to the same timeout given to the manager and returns early once any
            // callback opens the condition.
            boolean conditionResult = dataCondition.block(timeout);
            if(!conditionResult){
                ret = -1;
            }

            // Re-arming here makes the next exchange wait for its own callback instead of passing
            // through an already open condition.
            dataCondition.close();
            // Example: a send returning 0 followed by onTimeout gives 2; no callback within the
            // timeout gives -1.
            if(resultCode != 0){
                ret = resultCode;
            }

            return ret;
        }

        /**
         * Removes and returns up to length bytes from the front; asking for more than is buffered
         * returns everything. Example: with 5 bytes buffered, readData(3) returns the first 3 and
         * leaves 2, while readData(8) returns all 5 and empties the buffer.
         */
        public byte[] readData(int length){
            dataLock.lock();
            final byte[] result;
            if(length > receivedBytes.size()){
                result = new byte[receivedBytes.size()];
                for(int i = 0; i < receivedBytes.size(); ++i){
                    result[i] = receivedBytes.get(i);
                }

                receivedBytes.clear();

            }else{
                result = new byte[length];
                for(int i = 0; i < length; ++i){
                    result[i] = receivedBytes.remove(0);
                }
            }

            dataLock.unlock();
            return result;
        }

        public void clearBuffer(){
            dataLock.lock();
            receivedBytes.clear();
            dataLock.unlock();
        }

        public void close(){
            if(audioManager != null){
                audioManager.closeResource();
                Log2.debug(TAG, "AudioJackManagerUtil::audio close successful!");
            }
        }

        /**
         * Returns -999 when no manager was obtained, 0 when the jack is already connected, and
         * otherwise the result of opening it in duplex mode. The buffer and result code are reset
         * in every case except the first.
         */
        public int open(){
            if(audioManager == null){
                return -999;
            }

            resultCode = 0;
            dataLock.lock();
            receivedBytes.clear();
            dataLock.unlock();

            // An existing connection is reused rather than reopened.
            if(audioManager.isConnected()){
                return 0;
            }

            int ret = audioManager.openDevice("", communicationCallback, CommunicationManagerBase
                    .CommunicationMode.MODE_DUPLEX);
            Log2.debug(TAG, ret == 0 ? "AudioJackManagerUtil::audio open successful!" : "AudioJackManagerUtil::audio open failed,ret=" + ret);
            return ret;
        }

        public int receivedCount() {
            int received = 0;
            dataLock.lock();
            received = receivedBytes.size();
            dataLock.unlock();
            return received;
        }
    }

    /**
     * Runs one pairing attempt off the main thread and also serves as the Bluetooth passkey
     * callback. Passkey callbacks can reach it only between the registration and the clearing in
     * setupBluetoothConnection.
     */
    private class PairTask extends AsyncTask<Void, Void, Void>
            implements BluetoothManager.PasskeyCallBack {

        /**
         * The channel used for the passkey exchange and handed to notifyPairFailed on failure;
         * isBluetoothOn uses a separate channel of its own.
         */
        AudioChannel audioChannel = new AudioChannel();
        private CommunicationManagerBase commManager = null;
        /**
         * Stays zero until onPasskey stores a value; setupBluetoothConnection reads it to tell
         * whether a passkey was involved.
         */
        private int passkey = 0;
        /**
         * Set by setupBluetoothConnection or pairFromAudio, then read at the end of doInBackground
         * to choose between success and failure.
         */
        private boolean paired;
        /**
         * Filled by isBluetoothOn from the reader's reply and used as the Bluetooth address to
         * open.
         */
        private String macAddress;
        private String btName;
        private String pairingData = "";
        private String passkeyString = "";

        @SuppressLint("NewApi")
        protected void execute() {
            // Uses the thread pool so the task doesn't queue behind other AsyncTasks on the
            // default serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log2.debug(TAG, "PairTask.doInBackground entered");
            // Created before any Bluetooth work, so pairFromAudio, which may run during
            // setupBluetoothConnection, has a condition to open.
            notifyPairFailedCondition = new ConditionVariable();
            boolean ret = isBluetoothOn();
            Log2.debug(TAG, "isBluetoothOn::" + ret);
            // If the reader cannot report its address, no Bluetooth attempt is made and the task
            // goes straight to the failure path.
            if (ret) {
                startDiscovery();
                int result = setupBluetoothConnection();
                Log2.debug(TAG, "setupConnectionViaBluetooth::" + result);
                // Both 0 and 1 count as paired here; anything else counts as failed.
                if (result == 0) {
                    Log2.debug(TAG, "setupConnectionViaBluetooth::Pairing Success");
                    paired = true;
                } else if (1 != result) {
                    Log2.debug(TAG, "setupConnectionViaBluetooth::Pairing Failed");
                    paired = false;
                } else {
                    Log2.debug(TAG, "setupConnectionViaBluetooth::Already Paired");
                    paired = true;
                }
                // Discovery and the Bluetooth connection are torn down whatever the result.
                cancelDiscovery();
                closeBluetooth();
                if (commManager != null) {
                    commManager.closeDevice();
                }
            }

            if (paired) {
                audioChannel.close();
                notifyPairSuccess(btName, macAddress);
            } else {
                Log2.debug(TAG, "PairTask.doInBackground block on notifyPairFailedCondition");
                // Waits up to 30 seconds for pairFromAudio to finish. If pairFromAudio never ran,
                // nothing opens the condition and the full 30 seconds pass before the failure is
                // reported.
                notifyPairFailedCondition.block(30000);
                notifyPairFailed(audioChannel);
                // If the headset is no longer plugged in but the device still counts as connected,
                // closing it ensures a disconnect is reported.
                if(!isHeadsetPluggedIn() && isDeviceConnected()){
                    Log2.debug(TAG, "Call to startCloseDeviceTask to make ensure that" +
                            "onDisconnected is invoked when headset is not plugged in");
                    startCloseDeviceTask(null);
                }
            }

            notifyPairFailedCondition = null;
            Log2.debug(TAG, "PairTask.doInBackground exited");
            return null;
        }

        /**
         * Stores the passkey, pauses 3 seconds, then runs the audio exchange on the calling
         * thread, so the caller is held until pairFromAudio finishes.
         */
        @Override
        public void onPasskey(int passkey) {
            this.passkey = passkey;
            Log2.debug(TAG, "onPassKey:: " + passkey + ", now sleep for 3000ms");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            pairFromAudio(audioChannel);
        }

        /**
         * Sends '#','2' over audio and treats every byte received as the pairing data. It shows
         * that data with the passkey to the listener and waits up to 30 seconds for the answer; on
         * a match it sends '#','3',1 and marks the task paired. Whatever the outcome, it resets
         * the passkey state and opens notifyPairFailedCondition at the end.
         */
        private void pairFromAudio(AudioChannel audioChannel) {
            Log2.debug(TAG, "pairFromAudio::started");
            int ret;
            int length = 0;
            if (audioChannel != null) {
                ret = audioChannel.open();
            } else {
                ret = -999;
            }

            if (ret != 0) {
                Log2.debug(TAG, "pairFromAudio::cannot open audio channel, ret: " + ret);
            } else {
                Log2.debug(TAG, "pairFromAudio::audio open successful!");
                audioChannel.clearBuffer();
                final byte[] sendData = new byte[]{'#', '2'};
                ret = audioChannel.exchangeData(sendData, 10000);

                if (ret != 0) {
                    Log2.debug(TAG, "pairFromAudio::audio exchangeData failed, ret:"+ret);
                } else {
                    Log2.debug(TAG, "pairFromAudio::audio exchangeData successful!");
                    // Takes everything buffered at this moment; bytes arriving later are cleared
                    // before the next exchange.
                    length = audioChannel.receivedCount();

                    if (length == 0) {
                        Log2.debug(TAG, "pairFromAudio::no data received");
                    } else {
                        byte[] rcvData = audioChannel.readData(length);
                        Log2.debug(TAG, "pairFromAudio::rcvData: " + HexUtils.toHexString(rcvData) + " = " + HexUtils.toAsciiString(rcvData));

                        // Example: with 6 bytes received and passkey 1234, the format becomes %06d
                        // and passkeyString is 001234.
                        pairingData = new String(rcvData, 0, rcvData.length);
                        // Passkey zero-padded to the length of the data the device sent
                        passkeyString = String.format("%0" + pairingData.length() + "d", passkey);

                        notifyPairConfirmation(pairingData, passkeyString, btName, macAddress);
                        // A null condition skips the wait and the current passkeyMatched is used;
                        // a 30 second timeout counts as a mismatch.
                        if(passkeyCondition != null && !passkeyCondition.block(30 * 1000)) {
                            passkeyMatched = false;
                            Log2.debug(TAG, "pairFromAudio::passkeyConfirmCondition.block timeout");
                        } else if (passkeyMatched) {
                            Log2.debug(TAG, "pairFromAudio::passkeys match");
                        } else {
                            Log2.debug(TAG, "pairFromAudio::passkeys DON'T match");
                        }
                        if (passkeyCondition != null) {
                            passkeyCondition.close();
                        }

                        // Stale bytes from the first exchange are dropped, so the count after
                        // '#','3',1 reflects only its reply.
                        audioChannel.clearBuffer();
                        if (passkeyMatched) {
                            final byte[] passkeyChecked = new byte[]{'#', '3', 1};
                            ret = audioChannel.exchangeData(passkeyChecked, 5000);
                            if (ret != 0) {
                                Log2.debug(TAG, "pairFromAudio::audio exchangeData failed, ret: " + ret);
                                Log2.debug(TAG, "pairFromAudio::cannot exchange data over audio channel");
                            } else {
                                Log2.debug(TAG, "pairFromAudio::audio exchangeData successful!");
                                length = audioChannel.receivedCount();
                                // The reply to '#','3',1 is optional: both no data and some data
                                // lead to paired being set.
                                if (length == 0) {
                                    Log2.debug(TAG, "pairFromAudio::no data receive::pairingSuccessful");
                                    paired = true;
                                } else {
                                    rcvData = audioChannel.readData(length);
                                    Log2.debug(TAG, "pairFromAudio::rcvData=" + HexUtils.toHexString(rcvData) + " = " + HexUtils.toAsciiString(rcvData));
                                    Log2.debug(TAG, "pairFromAudio::audio help bt pair finish");
                                    if (passkeyMatched) {
                                        Log2.debug(TAG, "pairFromAudio::passkeyMatch::pairingSuccessful");
                                        paired = true;
                                    }
                                }
                            }
                        } else {
                            Log2.debug(TAG, "pairFromAudio::passkeys do not match");
                        }
                    }
                }
            }

            // Runs on every path, so a later onPasskeyConfirmed counts as a mismatch and the next
            // pairing starts from false.
            passkeyCondition = null;
            passkeyMatched = false;
            Log2.debug(TAG, "pairFromAudio:: call notifyPairFailedCondition.open()");
            // Wakes doInBackground if it is waiting on the failure path; the condition is null
            // once doInBackground has finished.
            if (notifyPairFailedCondition != null) {
                notifyPairFailedCondition.open();
            }

            Log2.debug(TAG, "pairFromAudio:: ended");
        }

        // Returns 0 when pairing went through a passkey, 1 when no passkey was needed, 2 on failure.
        private int setupBluetoothConnection() {
            Log2.debug(TAG, "setupConnectionViaBluetooth::setPasskeyCallback to " + this);
            // Registered before openDevice so the passkey callback can reach this task during the
            // open, and cleared afterward.
            BluetoothManager.setPasskeyCallback(this);

            int result = 1;
            commManager = CommunicationManagerBase.getInstance(
                    CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, context);
            if (commManager != null) {
                long startMillis = System.currentTimeMillis();
                if (commManager.openDevice(macAddress) == 0) {
                    long now = System.currentTimeMillis();
                    Log2.debug(TAG, "openTime=" + (now - startMillis));
                    // passkey is still 0 when no onPasskey call arrived during the open, which is
                    // reported as 1.
                    result = passkey == 0 ? 1 : 0;

                    if (passkey == 0) {
                        paired = true;
                    }
                } else {
                    result = 2;
                }

            } else {
                result = 2;
            }

            Log2.debug(TAG, "setupConnectionViaBluetooth::setPasskeyCallback to NULL");
            BluetoothManager.setPasskeyCallback(null);
            return result;
        }

        /**
         * Sends '#','1' to the reader over its own audio channel and parses the reader's Bluetooth
         * address and name from the reply. It returns false, closing the channel, when opening,
         * the exchange or parsing fails.
         */
        private boolean isBluetoothOn() {
            AudioChannel audioChannel = new AudioChannel();
            int ret = audioChannel.open();

            if (ret != 0) {
                Log2.debug(TAG, "turnConnectedDeviceBluetoothON--audio open failed,ret=" + ret);
                return false;
            } else {
                Log2.debug(TAG, "turnConnectedDeviceBluetoothON--audio open successful!");
                audioChannel.clearBuffer();

                final byte[] sendData = new byte[]{'#', '1'};
                ret = audioChannel.exchangeData(sendData, 10000);

                if (ret != 0) {
                    Log2.debug(TAG, "turnConnectedDeviceBluetoothON--audio exchangeData failed,ret=" + ret);
                    audioChannel.close();
                    return false;
                }

                Log2.debug(TAG, "turnConnectedDeviceBluetoothON--audio exchangeData successful!");
                int length = audioChannel.receivedCount();

                if (length == 0) {
                    Log2.debug(TAG, "turnConnectedDeviceBluetoothON--no data receive");
                    audioChannel.close();
                    return false;
                }

                // Response layout: [macLen][mac bytes][nameLen][name bytes]
                byte[] rcvData = audioChannel.readData(length);
                Log2.debug(TAG, "rcvData=" + HexUtils.toHexString(rcvData) + " = " + HexUtils.toAsciiString(rcvData));

                // The & 0xFF reads the length byte as a value from 0 to 255.
                int macLen = rcvData[0] & 0xFF;
                Log2.debug(TAG, "turnConnectedDeviceBluetoothON--macLen=" + macLen);

                byte[] macBytes;
                // The reply must hold the length byte, macLen address bytes and the name-length
                // byte; with macLen 17 that is at least 19 bytes.
                if (macLen + 2 > rcvData.length) {
                    Log2.debug(TAG, "turnConnectedDeviceBluetoothON--macLen+1>rcvData.length");
                    audioChannel.close();
                    return false;
                }

                macBytes = new byte[macLen];
                // j is pre-incremented, so the address bytes come from indices 1 through macLen.
                for (int i = 0, j = 0; i < macBytes.length; ) {
                    macBytes[i++] = rcvData[++j];
                }

                int nameLen = rcvData[macLen + 1] & 0xFF;
                Log2.debug(TAG, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
                // Rejects a reply whose name would run past the end, that is, when macLen +
                // nameLen + 2 exceeds the reply length. Example: macLen 17 and nameLen 5 need 24
                // bytes, with the name at indices 19 to 23.
                if (nameLen + 1 > rcvData.length - macLen - 1) {
                    Log2.debug(TAG, "turnConnectedDeviceBluetoothON--nameLen+1>rcvData.length-macLen-1");
                    audioChannel.close();
                    return false;
                }

                byte[] btNameBytes = new byte[nameLen];
                // Reads the name starting right after the name-length byte.
                for (int i = 0, j = rcvData[0] + 1 + 1; i < btNameBytes.length; ) {
                    btNameBytes[i++] = rcvData[j++];
                }

                macAddress = new String(macBytes, 0, macLen);
                btName = new String(btNameBytes, 0, nameLen);
                Log2.debug(TAG, "turnConnectedDeviceBluetoothON ok");
                Log2.debug(TAG, "btNameStr=" + btName + ",btMacStr=" + macAddress);

                audioChannel.close();
            }
            return true;
        }

        /**
         * Returns 0 when a manager was closed and 1 when none existed; doInBackground ignores the
         * value.
         */
        private int closeBluetooth() {
            int result;
            if(commManager != null) {
                commManager.closeResource();
                result = 0;
            } else {
                result = 1;
            }

            return result;
        }

        /**
         * Exceptions are swallowed, including the NullPointerException when getDefaultAdapter
         * returns null on hardware without Bluetooth, so discovery never aborts pairing.
         */
        private void cancelDiscovery() {
            try {
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                adapter.cancelDiscovery();
            } catch (Exception e) {}
        }

        /**
         * Errors are ignored here too, as in cancelDiscovery.
         */
        private void startDiscovery() {
            try {
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                adapter.startDiscovery();
            } catch (Exception e) {}
        }
    }
}
