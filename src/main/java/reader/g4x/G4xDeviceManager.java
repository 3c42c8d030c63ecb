/*
 * Connects an audio-jack magnetic swiper, driven through the SwiperController library, to the
 * reader interfaces. Most public requests only pass a command code and callback to the base
 * class's handleCommand. Swipe start and stop go through a bounded queue guarded by an atomic
 * running flag: runNextCommand issues one swiper call at a time, and the SwiperEventListener
 * callbacks clear the flag and pull the next command when the swiper reports progress, results,
 * errors or plug changes. commandCallback and currentCommand are shared state written by the
 * request methods and read by those callbacks to route responses. initialize must run first
 * because it creates the swiper, and release deletes it.
 */
package reader.g4x;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bbpos.swiper.SwiperController;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import device.connection.ReaderBase;
import cardreader.ReaderCallbacks;
import api.ReaderInfo;
import cardreader.ReaderInterface;
import api.ReaderProvider;
import api.TerminalOps;

import callbacks.DeviceCallback;
import callbacks.ReaderListener;
import callbacks.ReaderSession;
import callback.ReaderTask;
import callbacks.ResponseCallback;

import x5.CardEvent;
import x5.ChannelType;
import types.CommandCode;
import types.DataKey;
import types.ErrorCode;
import constants.ReaderModel;
import x5.ResponseStatus;
import constants.UiOption;

import models.Aid;
import config.DeviceInfo;
import models.PublicKey2;

import util.Log2;

/**
 * One object serves as provider, card-reader interface and callback target at once:
 * getReaderInterface and getCardReaderInterface both return this.
 */
public final class G4xDeviceManager extends ReaderBase implements ReaderInterface, ReaderCallbacks {
    private static final String TAG = "G4XDeviceManager";
    /**
     * Created lazily by getInstance and never reset, so after release the same object is
     * initialized again.
     */
    private static ReaderProvider instance;
    /**
     * Receives connect, disconnect and error reports; initialize sets it and release clears it, so
     * events after release reach no listener.
     */
    private ReaderListener readerListener;
    /**
     * Set true by initialize whenever a context is given, whether or not the swiper answered its
     * presence check.
     */
    private boolean initialized;
    /**
     * True until the first positive presence answer. While it is true, every onSwiperHere answer
     * is reported; afterwards only positive ones are.
     */
    private boolean initialSwiperCheck = true;
    private static final int QUEUE_SIZE = 20;
    /**
     * True while a swiper call issued by runNextCommand is outstanding, so at most one queued
     * command reaches the swiper at a time; the listener callbacks and release clear it.
     */
    private final AtomicBoolean commandRunning = new AtomicBoolean(false);
    /**
     * Holds up to QUEUE_SIZE pending commands; add throws IllegalStateException when 20 are
     * already waiting.
     */
    private final ArrayBlockingQueue<CommandCode> commandQueue = new ArrayBlockingQueue<CommandCode>(QUEUE_SIZE);
    /**
     * Callback of the pending swipe wait. Swipe events, decode results and errors report to it,
     * and the final-response paths null it so each wait is answered once.
     */
    private ResponseCallback commandCallback;
    /**
     * Command that swiper events belong to; onError chooses its error code from it, and
     * onGetKsnCompleted answers only when it is RetrieveKSN.
     */
    private CommandCode currentCommand;
    private SwiperController swiper;
    /**
     * Callback for a KSN request; onTimeout and onInterrupted report to it in preference to
     * commandCallback.
     */
    private ResponseCallback ksnCallback;

    private G4xDeviceManager() {
        Log2.debug(TAG, "BBPOS API version::" + SwiperController.getSwiperAPIVersion());
    }

    /**
     * Creates the manager on the first call and returns that same object on every later call.
     */
    public static ReaderProvider getInstance() {
        if (instance == null) {
            instance = new G4xDeviceManager();
        }
        return instance;
    }


    private void initSwiper(Context c) {
        SwiperEventListener swiperListener = new SwiperEventListener();
        // Passing the application context keeps the library from holding a shorter-lived context;
        // getInstance then fetches the instance the library created.
        SwiperController.createInstance(c.getApplicationContext(), swiperListener);
        swiper = SwiperController.getInstance();
        // Settings are applied right after creation, before any presence check or swipe starts.
        configureSwiper();
    }

    // enqueues the requested command, and then attempts to run the next command in the queue
    private void enqueueCommand(CommandCode commandCode) {
        // add is used rather than offer, so a full queue throws to the caller instead of silently
        // dropping the command.
        commandQueue.add(commandCode);
        runNextCommand();
    }

    // if there isn't a command running,
    // this method executes the next command in the queue
    // and sets the commandRunning atomic boolean to true
    private void runNextCommand() {


        // getAndSet claims the flag atomically. If it was already true, the command stays queued
        // until a callback clears the flag and calls runNextCommand again.
        if (!commandRunning.getAndSet(true)) {

            try {
                // poll returns null on an empty queue; then nothing runs and the flag is released
                // below.
                CommandCode commandCode = commandQueue.poll();

                Log2.debug(TAG, "about to execute command: " + commandCode);
                if (commandCode != null) {
                    if (swiper != null) {
                        SwiperController.SwiperControllerState state = swiper.getSwiperControllerState();
                        switch (commandCode) {
                            case WaitForMagneticCardSwipe:


                                // Starts only from idle. The early return skips the release below,
                                // leaving commandRunning set until a swiper callback such as
                                // onWaitingForCardSwipe, onDecodeCompleted or onError clears it.
                                if (SwiperController.SwiperControllerState.STATE_IDLE == state) {
                                    swiper.startSwiper();
                                    return;
                                }

                                Log2.debug(TAG, "swiper not idle. not starting swiper");
                                // On a busy swiper the waiter gets CardReaderBusy, and the
                                // callback is dropped so later swiper events don't report to it.
                                sendError(commandCode, ErrorCode.CardReaderBusy, commandCallback);
                                commandCallback = null;


                                break;

                            case StopWaitingForMagneticCardSwipe:

                                // A stop is sent only when the swiper is not idle; like a start,
                                // it returns with the flag still held until a swiper callback
                                // clears it.
                                if (SwiperController.SwiperControllerState.STATE_IDLE != state) {
                                    swiper.stopSwiper();
                                    return;
                                }

                                // Already idle, so there is nothing to stop: the flag is released
                                // below and the queue continues.
                                Log2.debug(TAG, "swiper idle. not stopping swiper");

                                break;

                            default:
                                // for any other command, we do not need to take any action.
                                // just clear the commandRunning flag

                                Log2.debug(TAG, "no action for command. clearing command running flag");


                                break;
                        }
                    } else {
                        Log2.debug(TAG, "swiperController is not initialized");
                        // No swiper exists until initialize runs, so the pending callback gets
                        // ReaderNotInitialized.
                        sendError(commandCode, ErrorCode.ReaderNotInitialized, commandCallback);
                        commandCallback = null;
                    }
                }
            } catch (IllegalStateException e) {
                // Swiper calls can throw IllegalStateException. It is logged, and the flag is
                // still released below so the queue does not stall.
                Log2.debug(TAG, "illegal state exception: " + e.toString());
            }


            // clear the commandRunning flag, which will allow another command to be run
            commandRunning.set(false);

            // if there is a another command in the queue, let's run it
            if (commandQueue.size() > 0) {
                // Recursion drains commands that need no swiper call one after another. It stops
                // as soon as a command returns with the flag held.
                runNextCommand();
            }
        } else {
            Log2.debug(TAG, "unable to execute next command. command already running");
        }

    }


    /**
     * Applies a fixed set of library settings to the current swiper; it is called only from
     * initSwiper, so each new instance gets them once.
     */
    private void configureSwiper() {

        if (swiper != null) {

            swiper.setDetectDeviceChange(true);
            swiper.setFskRequired(false);
            swiper.setSwipeTimeout(-1);

            swiper.setChargeUpTime(0.6);
            swiper.setKsnChargeUpTime(0.6);
        }
    }

    @Override
    public void generateBeep(ResponseCallback responseCallback) {
        // Forwards only the command code and callback to the base class's handleCommand, as the
        // other handleCommand wrappers below do.
        handleCommand(CommandCode.GenerateBeep, responseCallback);
    }

    @Override
    public void configureOnlineDolData(List<DataKey> onlineDolData, ResponseCallback responseCallback) {
        // The DOL key list is not used; only the command code reaches handleCommand.
        handleCommand(CommandCode.ConfigureOnlineDOLData, responseCallback);
    }

    @Override
    public void retrieveLog(ResponseCallback responseCallback) {
        handleCommand(CommandCode.RetrieveLog, responseCallback);
    }

    @Override
    public void submitPublicKey(PublicKey2 publicKey, ResponseCallback responseCallback) {
        // The key itself is not passed on, only the command code and callback.
        handleCommand(CommandCode.SubmitPublicKey, responseCallback);
    }


    @Override
    public void configureTransactionOptions(Boolean swipePaymentEnabled, Boolean tapPaymentEnabled, Boolean insertPaymentEnabled, Boolean cvmRequired, Boolean pinBypassEnabled, Boolean amountDuringVasEnabled, Boolean onlineVasEnabled, Boolean onlineAuthorizationEnabled, Boolean onlineAuthTapPinRequired, Boolean contactlessQuickEmvEnabled, Boolean contactlessTornTransactionEnabled, Integer languageId, ResponseCallback responseCallback) {
        // The caller's contactlessQuickEmvEnabled and contactlessTornTransactionEnabled are
        // replaced by false, and sendTransactionConfig in turn forwards none of the flags.
        this.sendTransactionConfig(swipePaymentEnabled, tapPaymentEnabled, insertPaymentEnabled, cvmRequired, pinBypassEnabled, amountDuringVasEnabled, onlineVasEnabled, onlineAuthorizationEnabled, onlineAuthTapPinRequired, false, false, languageId, false, responseCallback);

    }

    /**
     * reloadRKIOnInit has no effect; the call is handled entirely by initialize.
     */
    public boolean startReader(Context context, boolean reloadRKIOnInit, ReaderListener readerListener) {
        return this.initialize(context, readerListener);
    }

    /**
     * The skip methods are empty: the lists are neither stored nor sent.
     */
    @Override
    public void skipDolList(List<DataKey> doLList) {

    }

    /**
     * Synchronously reports one audio-jack G4x device and then completes discovery. context and
     * audioJackSupported are not consulted, so no check is made that a reader is plugged in.
     */
    public void reportAudioJackOutput(Context context, Boolean audioJackSupported, DeviceCallback deviceCallback) {
        DeviceInfo info = new DeviceInfo(getReaderModel(), ChannelType.AudioJack, "G4x", "Audio Jack");
        deviceCallback.onDeviceDiscovered(info);
        deviceCallback.onDiscoveryComplete();
    }

    @Override
    public void setTransactionFlag(Boolean transactionFlag) {

    }

    @Override
    public void submitAidsList(Set<Aid> aidss, ResponseCallback responseCallback) {
        handleCommand(CommandCode.SubmitAIDsList, responseCallback);
    }

    @Override
    public void readBatteryInfo(ResponseCallback responseCallback) {
        handleCommand(CommandCode.BatteryInfo, responseCallback);
    }

    @Override
    public void skipConfigList(List<DataKey> configList) {

    }

    @Override
    public void configureAmountDolData(List<DataKey> amountDOLData, ResponseCallback responseCallback) {
        handleCommand(CommandCode.ConfigureAmountDOLData, responseCallback);
    }

    @Override
    public void searchDevices(Context context, Boolean jackPresent, Long timeout, DeviceCallback callback) {
        // jackPresent and timeout are ignored, and discovery finishes before this returns.
        this.reportAudioJackOutput(context, true, callback);
    }

    @Override
    public void configureContactlessOnlineDolData(List<DataKey> onlineDolData, ResponseCallback responseCallback) {
        handleCommand(CommandCode.ConfigureContactlessOnlineDOLData, responseCallback);
    }

    @Override
    public Boolean isSupportedDevice(DeviceInfo deviceInfo) {
        // Accepts any device info.
        return true;
    }

    @Override
    public void stopWaitingForSwipe() {
        Log2.debug(TAG, "stop waiting for magnetic card swipe");
        // Goes through the queue so it cannot overlap a start still in flight. If nothing is
        // running, the stop is issued before the fields below are cleared.
        enqueueCommand(CommandCode.StopWaitingForMagneticCardSwipe);
        // Because these are cleared afterwards, swiper events raised by the stop find no
        // commandCallback or currentCommand, and the waiter gets no further response.
        commandCallback = null;
        currentCommand = null;
    }

    @Override
    protected boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean release() {
        // The flag and queue are cleared first, so queued commands are dropped rather than sent to
        // a swiper that is being deleted.
        commandRunning.set(false);
        commandQueue.clear();
        if (swiper != null) {
            // A swiper in the middle of an operation is stopped before deleteSwiper.
            if(swiper.getSwiperControllerState() != SwiperController.SwiperControllerState.STATE_IDLE){
                swiper.stopSwiper();
            }
            swiper.deleteSwiper();
            // With swiper null, later commands fail with ReaderNotInitialized, and the next
            // initialize builds a new instance.
            swiper = null;
        }
        if (readerListener != null) {
            // The listener is told about the disconnect before it is dropped. After release no
            // listener is called until initialize sets a new one.
            readerListener.onDisconnected();
        }
        initialized = false;
        readerListener = null;
        // Returns true on every path.
        return true;
    }

    @Override
    public ReaderModel getReaderModel() {
        return ReaderModel.G4x;
    }

    @Override
    public void skipAmountList(List<DataKey> doLList) {

    }

    @Override
    public void skipResponseList(List<DataKey> responseList) {

    }

    @Override
    public void configureResponseDolData(List<DataKey> responseDOLData, ResponseCallback responseCallback) {
         handleCommand(CommandCode.ConfigureResponseDOLData, responseCallback);

    }

    @Override
    public void setEnergySaverModeTime(Integer time, ResponseCallback responseCallback) {
        handleCommand(CommandCode.EnergySaverModeTime, responseCallback);
    }

    @Override
    public ReaderInfo getReaderInfo() {
        return createReaderInfo();
    }

    @Override
    public void setShutDownModeTime(Integer time, ResponseCallback responseCallback) {
        handleCommand(CommandCode.ShutDownModeTime, responseCallback);
    }

    @Override
    public void cancelOperation() {

    }

    @Override
    public ReaderCallbacks getReaderInterface() {
        return this;
    }

    @Override
    public void cancelSwipeWait() {
        stopWaitingForSwipe();
    }

    @Override
    public void configureUserInterfaceOptions(Integer idleScreenTimeoutSeconds, UiOption userInterfaceOption, Byte switchDebounce, Byte lcdTemperatureOff, ResponseCallback responseCallback) {
        handleCommand(CommandCode.ConfigureUserInterfaceOptions, responseCallback);
    }

    @Override
    public void clearAidsList(ResponseCallback responseCallback) {
        handleCommand(CommandCode.ClearAIDsList, responseCallback);
    }

    @Override
    public void rejectCommand(Map<DataKey, Object> map, ResponseCallback responseCallback) {
        // Answers every command with NOT_SUPPORTED_BY_READER, echoing the command taken from the
        // request map.
        sendError(map.get(DataKey.Command), ErrorCode.NOT_SUPPORTED_BY_READER, responseCallback);
    }


    @Override
    public void configureContactlessResponseDolData(List<DataKey> onlineDolData, ResponseCallback responseCallback) {
        handleCommand(CommandCode.ConfigureContactlessResponseDOLData, responseCallback);
    }

    @Override
    public void clearPublicKeys(ResponseCallback responseCallback) {
        handleCommand(CommandCode.ClearPublicKeys, responseCallback);
    }

    @Override
    public void readCapabilities(ResponseCallback responseCallback) {
        handleCommand(CommandCode.ReadCapabilities, responseCallback);
    }


    @Override
    public boolean initialize(Context context, ReaderListener readerListener) {
        // A null context changes nothing and returns false.
        if (context != null) {
            // Set first: the presence answer may arrive before isSwiperHere returns.
            this.readerListener = readerListener;
            if (swiper == null) {
                // A swiper kept from an earlier initialize is reused along with its settings and
                // state.
                initSwiper(context);
            }
            if (swiper != null) {
                Log2.debug(TAG, "initialize: Swiper state = " + swiper.getSwiperControllerState());
                // The presence check is sent only from idle. Its answer arrives later in
                // onSwiperHere, which reports the connection to the listener.
                if (swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                    swiper.isSwiperHere();
                }
            }
            // Marked initialized and returns true even when the swiper was busy and no presence
            // check was sent.
            this.initialized = true;
            return true;
        }
        return false;
    }

    @Override
    public void waitForCardSwipe(ResponseCallback commandCallback) {
        Log2.debug(TAG, "wait for magnetic card swipe");
        // Both fields are set before enqueueing because runNextCommand may answer synchronously,
        // for example with CardReaderBusy, and the swiper callbacks read them. A second call
        // replaces the earlier callback, which then gets no response.
        currentCommand = CommandCode.WaitForMagneticCardSwipe;
        this.commandCallback = commandCallback;
        enqueueCommand(CommandCode.WaitForMagneticCardSwipe);
    }

    @Override
    public void skipCardDolList(List<DataKey> cardDOLList) {

    }

    @Override
    public void submitContactlessAidsList(Set<Aid> contactlessAidsList, ResponseCallback responseCallback) {
        handleCommand(CommandCode.SubmitContactlessAIDsList, responseCallback);
    }

    @Override
    public void executeTask(ReaderTask readerTask) {
        // Runs synchronously on the caller's thread.
        readerTask.run();
    }

    public void sendTransactionConfig(Boolean swipePaymentEnabled, Boolean tapPaymentEnabled, Boolean insertPaymentEnabled, Boolean cvmRequired, Boolean pinBypassEnabled, Boolean amountDuringVasEnabled, Boolean onlineVasEnabled, Boolean onlineAuthorizationEnabled, Boolean onlineAuthTapPinRequired, Boolean contactlessQuickEmvEnabled, Boolean extendedEmvSupported, Integer languageId, Boolean combineCVMConfig, ResponseCallback responseCallback) {
        // Every flag is ignored; only the contactless transaction command code and the callback
        // reach handleCommand.
        handleCommand(CommandCode.ConfigureContactlessTransaction, responseCallback);
    }

    @Override
    public boolean pair(Context context, Boolean reloadRKIonInit, ReaderListener readerListener, ReaderSession session) {
        // The session starts before the reader does; reloadRKIonInit is passed on but not used by
        // startReader.
        session.start();
        return this.startReader(context, reloadRKIonInit, readerListener);
    }

    @Override
    public ReaderInterface getCardReaderInterface() {
        return this;
    }

    @Override
    public void readFirmwareVersion(ResponseCallback responseCallback) {
        // Answered asynchronously by VersionTask, whose result is delivered in onPostExecute.
        new VersionTask(responseCallback).start();
    }

    @Override
    public TerminalOps getTerminalOps() {
        return createTerminalOps();
    }

    /**
     * Receives the library's swiper events. Several of them release commandRunning and call
     * runNextCommand, which is how queued commands advance after an asynchronous swiper call.
     */
    private class SwiperEventListener implements SwiperController.SwiperStateChangedListener {

        @Override
        public void onWaitingForDevice() {
            Log2.debug(TAG, "onWaitingForDevice");
        }

        @Override
        public void onDevicePlugged() {
            Log2.debug(TAG, "onDevicePlugged");
            // A newly plugged device gets a presence check when the swiper is idle; the answer
            // comes back through onSwiperHere.
            try {
                if (swiper != null) {
                    if (swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                        swiper.isSwiperHere();
                    }
                }
            } catch (IllegalStateException e) {
                Log2.debug(TAG, "Invalid state");
                // The listener is told about the invalid state, and the queue is still resumed
                // below.
                if (readerListener != null) {
                    readerListener.onError("Swiper is in invalid state.");
                }
            }



            Log2.debug(TAG, "device plugged in. clearing command running flag");
            // Plugging in ends any outstanding call, so the flag is forced clear and queued
            // commands resume.
            commandRunning.set(false);
            runNextCommand();
        }

        @Override
        public void onSwiperHere(boolean swiperHere) {

            // Trace: if the first answer is false while initialSwiperCheck is true, disconnect and
            // the error are reported and the flag stays true, so the next answer is reported too.
            // Once true arrives the flag becomes false, and a later false only triggers another
            // poll.
            if (initialSwiperCheck || swiperHere) {
                Log2.debug(TAG, "onSwiperHere::" + swiperHere);


                if (readerListener != null) {
                    if (swiperHere) {
                        readerListener.onConnected();
                        initialSwiperCheck = false;
                    } else {
                        Log2.debug(TAG, "Swiper is in Invalid state.");
                        readerListener.onDisconnected();
                        readerListener.onError("Connected Device is not G4x");

                    }
                }
            } else {
                // after the first check, keep polling until the swiper answers
                if (swiper != null) {
                    swiper.isSwiperHere();
                }
            }

        }

        @Override
        public void onDeviceUnplugged() {
            Log2.debug(TAG, "onDeviceUnplugged");
            if (readerListener != null) {
                readerListener.onDisconnected();
            } else {
                Log2.debug(TAG, "Swiper is in Invalid state.");
            }

            Log2.debug(TAG, "device disconnected. clearing command running flag and command queue");
            // Unplugging drops every queued command and releases the flag without resuming, since
            // no reader is attached to send to.
            commandRunning.set(false);
            commandQueue.clear();
        }

        @Override
        public void onTimeout() {
            Log2.debug(TAG, "onTimeout");
            // A KSN request takes precedence. Only one callback gets the timeout, and it is nulled
            // so it is not answered twice.
            if (ksnCallback != null) {
                sendError(CommandCode.RetrieveKSN, ErrorCode.ReaderTimeout, ksnCallback);
                ksnCallback = null;
            } else if (commandCallback != null) {
                sendError(CommandCode.WaitForMagneticCardSwipe, ErrorCode.ReaderTimeout, commandCallback);
                commandCallback = null;
            }

        }

        @Override
        public void onError(String error) {
            Log2.debug(TAG, "onError::" + error);


            // The error map is built from currentCommand. If that is neither RetrieveKSN nor
            // WaitForMagneticCardSwipe, no callback is told and only the flag is released.
            EnumMap<DataKey, Object> map = new EnumMap<DataKey, Object>(DataKey.class);
            map.put(DataKey.ResponseCode, ResponseStatus.Error);
            map.put(DataKey.Command, currentCommand);
            map.put(DataKey.ErrorDetails, error);

            // general error
            if (currentCommand == CommandCode.RetrieveKSN) {
                map.put(DataKey.ErrorCode, ErrorCode.ERROR_READING_KSN);
                if (ksnCallback != null) {
                    ksnCallback.onResponse(map);
                }
            } else if (currentCommand == CommandCode.WaitForMagneticCardSwipe) {
                map.put(DataKey.ErrorCode, ErrorCode.ReaderGeneralError);
                if (commandCallback != null) {
                    commandCallback.onResponse(map);
                }
            }

            Log2.debug(TAG, "general device error. clearing command running flag");
            // Released after reporting, so the next queued command can run.
            commandRunning.set(false);
            runNextCommand();
        }

        @Override
        public void onNoDeviceDetected() {
            Log2.debug(TAG, "onNoDeviceDetected");
        }

        @Override
        public void onWaitingForCardSwipe() {

            Log2.debug(TAG, "onWaitingForCardSwipe");


            // Progress only: the callback is kept to receive the decode result.
            if (commandCallback != null) {
                commandCallback.onCardEvent(CardEvent.WaitingforCardSwipe, "Waiting for card swipe...");
            }

            Log2.debug(TAG, "waiting for swipe. clearing command running flag");
            // The swiper is now waiting for a card, so the flag is freed while the swipe is
            // pending. A queued stop can therefore run instead of waiting for the swipe to end.
            commandRunning.set(false);
            runNextCommand();


        }

        @Override
        public void onCardSwipeDetected() {

            Log2.debug(TAG, "onCardSwipeDetected");

            if (commandCallback != null) {
                // Progress event only; it neither ends the wait nor touches the running flag.
                commandCallback.onCardEvent(CardEvent.SwipeDetected, "Swipe detected...");
            }

        }

        @Override
        public void onDecodeCompleted(HashMap<String, String> decodeResult) {

            Log2.debug(TAG, "onDecodeCompleted");
            // Only the key names are logged, not the track values.
            Log2.debug(TAG, "decode result keys: " + decodeResult.keySet());
            if (commandCallback != null) {
                EnumMap<DataKey, Object> map = new EnumMap<DataKey, Object>(DataKey.class);
                map.put(DataKey.Command, CommandCode.WaitForMagneticCardSwipe);
                // The packed track is always put, even when some of its parts are absent. The
                // other fields are copied only when the library supplied them.
                map.put(DataKey.PackedEncryptedTrack, SwiperController.packEncTrackData(decodeResult.get("formatID"), decodeResult.get("encTrack"), decodeResult.get("partialTrack")));
                if (decodeResult.get("encTrack") != null) {
                    map.put(DataKey.EncryptedTrack, decodeResult.get("encTrack"));
                }
                if (decodeResult.get("formatID") != null) {
                    map.put(DataKey.FormatID, decodeResult.get("formatID"));
                }
                if (decodeResult.get("partialTrack") != null) {
                    map.put(DataKey.PartialTrackData, decodeResult.get("partialTrack"));
                }

                if (decodeResult.get("track1Status") != null) {
                    map.put(DataKey.Track1Status, decodeResult.get("track1Status"));
                }

                if (decodeResult.get("track2Status") != null) {
                    map.put(DataKey.Track2Status, decodeResult.get("track2Status"));
                }

                if (decodeResult.get("ksn") != null) {
                    map.put(DataKey.KSN, decodeResult.get("ksn"));
                }

                if (decodeResult.get("maskedPAN") != null) {
                    // The masked PAN from the library is what goes under DataKey.PAN.
                    map.put(DataKey.PAN, decodeResult.get("maskedPAN"));
                }

                if (decodeResult.get("cardholderName") != null) {
                    map.put(DataKey.CardHolderName, decodeResult.get("cardholderName"));
                }

                if (decodeResult.get("expiryDate") != null) {
                    map.put(DataKey.CardExpDate, decodeResult.get("expiryDate"));
                }

                map.put(DataKey.ResponseCode, ResponseStatus.Success);

                commandCallback.onResponse(map);
                // Cleared so that this wait gets exactly one response.
                commandCallback = null;
            }

            Log2.debug(TAG, "decode completed. clearing command running flag");
            commandRunning.set(false);
            runNextCommand();
        }

        @Override
        public void onDecodeError(SwiperController.DecodeResult decodeResult) {
            if (commandCallback != null) {


                ErrorCode errCode;
                String errStr;
                // Each known decode failure maps to its own error code and log text; any other
                // value, including null, falls to the unknown case.
                if (decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
                    errCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
                    errStr = "Swipe fail";
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL) {
                    errCode = ErrorCode.G4X_DECODE_TAP_FAIL;
                    errStr = "Tap fail";
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CRC_ERROR) {
                    errCode = ErrorCode.G4X_DECODE_CRC_ERROR;
                    errStr = "CRC error";
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_COMM_ERROR) {
                    errCode = ErrorCode.G4X_DECODE_COMM_ERROR;
                    errStr = "Communication error";
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                    errCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
                    errStr = "Card not supported";
                } else {
                    errCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
                    errStr = "Unknown decode error";
                }

                Log2.debug(TAG, errStr);
                Log2.debug(TAG, "Swiper state = " + swiper.getSwiperControllerState());

                EnumMap<DataKey, Object> map = new EnumMap<DataKey, Object>(DataKey.class);
                map.put(DataKey.ResponseCode, ResponseStatus.Error);
                map.put(DataKey.ErrorCode, errCode);
                map.put(DataKey.Command, CommandCode.WaitForMagneticCardSwipe);
                // Only the code and command are sent; the text in errStr is logged but not
                // included.
                commandCallback.onResponse(map);
                commandCallback = null;
            }

            Log2.debug(TAG, "decode error. clearing command running flag");
            commandRunning.set(false);
            runNextCommand();
        }

        @Override
        public void onInterrupted() {
            Log2.debug(TAG, "onInterrupted");
            // A KSN request is answered in preference to a pending swipe.
            if (ksnCallback != null) {
                sendError(CommandCode.RetrieveKSN, ErrorCode.ReaderInterrupted, ksnCallback);
            } else if (commandCallback != null) {
                sendError(CommandCode.WaitForMagneticCardSwipe, ErrorCode.ReaderInterrupted, commandCallback);
            }

            Log2.debug(TAG, "interrupted. clearing command running flag");
            // The interrupt ends the outstanding call, so the flag is released and the queue
            // resumes.
            commandRunning.set(false);
            runNextCommand();
        }

        @Override
        public void onGetKsnCompleted(String ksn) {
            Log2.debug(TAG, "onGetKsnCompleted::" + ksn);

            // Answered only while the current command is RetrieveKSN; otherwise the KSN is only
            // logged.
            if (currentCommand == CommandCode.RetrieveKSN) {
                EnumMap<DataKey, Object> map = new EnumMap<DataKey, Object>(DataKey.class);
                map.put(DataKey.Command, CommandCode.RetrieveKSN);
                // A null or empty KSN is reported as ERROR_READING_KSN.
                if (!TextUtils.isEmpty(ksn)) {
                    map.put(DataKey.KSN, ksn);
                    map.put(DataKey.ResponseCode, ResponseStatus.Success);
                } else {
                    map.put(DataKey.ResponseCode, ResponseStatus.Error);
                    map.put(DataKey.ErrorCode, ErrorCode.ERROR_READING_KSN);
                }

                if (ksnCallback != null) {
                    ksnCallback.onResponse(map);
                }

                ksnCallback = null;
            }
        }

    }

    /**
     * Reads the firmware version off the main thread and sends the response from onPostExecute.
     */
    private class VersionTask extends AsyncTask<Void, Void, String> {
        ResponseCallback callback;

        VersionTask(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String version = null;

            // A local copy, so a concurrent release that nulls swiper cannot change the reference
            // between the check and the calls.
            SwiperController current = swiper;
            // The version is read only from an idle swiper; otherwise null is returned and later
            // turned into an error.
            if (current != null && current.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                version = "Firmware Version : " + current.getSwiperFirmwareVersion() + " API Version: " + SwiperController.getSwiperAPIVersion();
            }

            return version;
        }

        @SuppressLint("NewApi")
        public void start() {
            // The thread pool executor lets the task run alongside other AsyncTasks instead of
            // waiting in the serial default queue.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        @Override
        protected void onPostExecute(String version) {
            EnumMap<DataKey, Object> map = new EnumMap<DataKey, Object>(DataKey.class);
            map.put(DataKey.Command, CommandCode.ReadVersion);
            // A null version, from a missing or busy swiper, becomes ERROR_READING_VERSION.
            if (TextUtils.isEmpty(version)) {
                map.put(DataKey.ResponseCode, ResponseStatus.Error);
                map.put(DataKey.ErrorCode, ErrorCode.ERROR_READING_VERSION);
            } else {
                map.put(DataKey.ResponseCode, ResponseStatus.Success);
                map.put(DataKey.ReaderVersion, version);
            }
            // The callback gets exactly one response per task.
            callback.onResponse(map);
        }


    }
}
