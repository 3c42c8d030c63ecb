/*
 * Android-side reader driver that holds a communication manager supplied by the subclass, a
 * listener, the Android context and the DOL lists it has configured. initialize() stores the
 * context and listener and starts opening the link. Its outcome arrives later through the
 * listener. Each operation either builds a frame and sends it with the timeout field (60 seconds
 * by default) or answers at once with an error map. Replies return through CommandCallback. EMV
 * replies are read against the DOL lists stored when the configure methods ran, so reconfiguring a
 * DOL changes how later replies are parsed.
 */
package device.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.CommandListener;
import api.OpenListener;
import callbacks.DeviceCallback;
import callbacks.ReaderListener;
import callbacks.ReaderSession;
import callbacks.ResponseCallback;
import config.OpenConfig;
import constants.ReaderModel;
import constants.UiOption;
import models.Aid;
import models.PublicKey2;
import protocol.FrameParser;
import types.CommandCode;
import types.DataKey;
import types.ErrorCode;
import util.TaskRunner;
import vellerel.Command;
import vellerel.CommunicationManager;
import vellerel.OpenStatus;
import x5.CardEvent;
import x5.ChannelType;
import x5.ResponseStatus;

/**
 * Base of every reader manager. The operations are those of the framed (Vellerel) readers: each
 * sends its frame over the communication manager and hands the reply, parsed by
 * {@link VellerelResponseParser}, to the caller's callback through {@link CommandCallback}.
 * Readers of another family override what they do differently; what a reader cannot do is
 * answered with NOT_SUPPORTED_BY_READER.
 */
public abstract class ReaderBase implements api.ReaderProvider {

  private static final String TAG = "ReaderBase";

  /**
   * Supplied by the subclass; initialize() returns false while it is null.
   */
  protected CommunicationManager communicationManager;
  protected api.ReaderInfo readerInfo;
  protected api.TerminalOps terminalOps;
  /** Command timeout in seconds. */
  protected int timeout = 60;
  protected ReaderListener listener;
  protected Context context;
  protected boolean readerReady;
  /**
   * Reacts only after a caller passes it to registerHeadsetReceiver.
   */
  protected BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The headset-plug broadcast sets "state" to 0 when the plug is pulled out. The default of 1
      // makes an intent without that extra count as still plugged in, so no disconnect follows.
      if (intent.getIntExtra("state", 1) == 0) {
        disconnectWithMessage("Reader unplugged");
      }
    }
  };

  /** The configured DOL lists; replies are read in their order. */
  protected List<DataKey> amountDol = new ArrayList<>();
  /**
   * Each list is replaced, not appended to, when its configure method runs, so the most recent
   * configuration wins.
   */
  protected List<DataKey> onlineDol = new ArrayList<>();
  protected List<DataKey> responseDol = new ArrayList<>();
  protected List<DataKey> contactlessResponseDol = new ArrayList<>();
  protected List<DataKey> contactlessOnlineDol = new ArrayList<>();

  // ---------------------------------------------------------------- lifecycle and identity

  @Override
  public boolean release() {
    // Clearing the listener afterwards means any onClose that arrives later is dropped, because
    // the open listener reads this field at call time.
    if (communicationManager != null) {
      communicationManager.close("release", null);
    }
    listener = null;
    // Reports success even when there was no manager to close.
    return true;
  }

  @Override
  public abstract ReaderModel getReaderModel();

  @Override
  public abstract api.ReaderInfo getReaderInfo();

  @Override
  public abstract api.TerminalOps getTerminalOps();

  protected api.ReaderInfo createReaderInfo() {
    return new api.ReaderInfo();
  }

  protected api.TerminalOps createTerminalOps() {
    // The returned ops answer sendDisplayControl with NOT_SUPPORTED_BY_READER unless a subclass
    // overrides supportsTerminalOps() to return true.
    return new api.TerminalOps() {
      @Override
      public void sendDisplayControl(ResponseCallback callback) {
        if (!supportsTerminalOps()) {
          sendError(CommandCode.DisplayControl, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
          return;
        }
        // The reply lands in CommandCallback's default case: a map holding only Command and a
        // Success ResponseCode.
        send(CommandCode.DisplayControl, "FF0400FE0000", callback);
      }
    };
  }

  /**
   * Every support flag defaults to false; a subclass returns true for the links and features its
   * reader has.
   */
  protected boolean supportsAudioJack() {
    return false;
  }

  protected boolean supportsBluetooth() {
    return false;
  }

  protected boolean supportsTerminalOps() {
    return false;
  }

  protected boolean supportsUsb() {
    return false;
  }

  protected boolean isInitialized() {
    return communicationManager != null && communicationManager.isConnected();
  }

  /**
   * Opens the link to the device the communication manager was given; the outcome reaches the
   * listener as onConnected or onError, a later close as onDisconnected.
   */
  @Override
  public boolean initialize(Context context, ReaderListener readerListener) {
    // Context and listener are stored before the null check, so they stay set even when the method
    // returns false.
    initContext(context);
    this.listener = readerListener;
    if (communicationManager == null) {
      // With no manager the method returns false and the listener hears nothing.
      return false;
    }
    // A new FrameParser is made for every open. The device comes from the manager, so the
    // OpenConfig channel code follows that device's channel: 1 for Bluetooth, 3 for USB, 0
    // otherwise.
    communicationManager.open(new OpenConfig(communicationManager.getDeviceInfo()), new FrameParser(),
        new OpenListener() {
          @Override
          public void onOpenSuccess() {
            // Reads the listener field when the callback fires, so a release() in between drops
            // the notification.
            notifyResult(listener, true, null);
          }

          @Override
          public void onOpenError(OpenStatus status) {
            // The status's string form becomes the message passed to onError.
            notifyResult(listener, false, status.toString());
          }

          @Override
          public void onClose(String reason) {
            if (listener != null) {
              listener.onDisconnected();
            }
          }
        });
    // True means the open was started, not that it succeeded.
    return true;
  }

  public boolean pair(Context context, Boolean suppressPrompt, ReaderListener readerListener,
      ReaderSession session) {
    // Pairing here is just initialize(); suppressPrompt and session are ignored.
    return initialize(context, readerListener);
  }

  public void initContext(Context context) {
    if (context != null) {
      // Keeps the application context when one exists, so a short-lived activity is not held. A
      // null argument leaves the earlier context in place.
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
  }

  public void notifyResult(ReaderListener readerListener, boolean success, String message) {
    if (readerListener == null) {
      return;
    }
    if (success) {
      readerListener.onConnected();
    } else {
      readerListener.onError(message);
    }
  }

  public boolean isOnMainThread() {
    // Compares the current thread's looper with the main looper; a thread without a looper gets
    // null and so reads false.
    return Looper.myLooper() == Looper.getMainLooper();
  }

  public void runOnWorker(Runnable task) {
    // Work runs on the shared TaskRunner instance, not on a thread owned by this reader.
    TaskRunner.getInstance().execute(task);
  }

  public ChannelType getConnectionType() {
    return communicationManager != null ? communicationManager.getChannelType() : ChannelType.UNKNOWN;
  }

  /** Closes the link and tells the listener the reader is gone. */
  public void disconnectWithMessage(String message) {
    util.Log2.info(TAG, "disconnect::" + message);
    // The listener is copied first so the notice below reaches the listener present when the
    // disconnect began, even if the field changes during close().
    final ReaderListener readerListener = listener;
    if (communicationManager != null) {
      communicationManager.close(message, null);
    }
    if (readerListener != null) {
      // Called even when there was no manager to close.
      readerListener.onDisconnected();
    }
  }

  public void startCloseDeviceTask(final String reason) {
    // The disconnect runs on the TaskRunner, so this method returns before the link is closed.
    runOnWorker(new Runnable() {
      @Override
      public void run() {
        disconnectWithMessage(reason);
      }
    });
  }

  public boolean isHeadsetPluggedIn() {
    // False when no context has been stored, that is, before initialize() or initContext() has
    // run.
    AudioManager audio = context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
    return audio != null && audio.isWiredHeadsetOn();
  }

  public boolean isDeviceConnected() {
    return communicationManager != null && communicationManager.isConnected();
  }

  /** Audio-jack readers are powered from the audio signal, so the music stream is set to its maximum. */
  public void maximizeVolume() {
    AudioManager audio = context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
    if (audio != null) {
      // Passing flag 0 sets the volume without showing the system volume panel or playing a sound.
      audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }
  }

  public void registerHeadsetReceiver(Context context, BroadcastReceiver receiver) {
    // Listens for ACTION_HEADSET_PLUG, the broadcast headsetReceiver reacts to. Because that
    // broadcast is sticky, the current plug state may be delivered right after registration.
    context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
  }

  public void unregisterHeadsetReceiver(Context context, BroadcastReceiver receiver) {
    try {
      // Unregistering a receiver that is not registered throws IllegalArgumentException. The
      // exception is logged and swallowed, so a repeated unregister does no harm.
      context.unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      util.Log2.error(TAG, e);
    }
  }

  public void onPasskeyConfirmed(Boolean passkeyValid) {}

  public void startPairing(vellerel.listener.ReaderTask pairingListener) {
    // Pairing is not offered by default: the listener is told at once that it failed.
    pairingListener.onPairFailed();
  }

  public void searchDevices(Context context, Boolean suppressPrompt, Long timeout, DeviceCallback callback) {
    callback.onDiscoveryComplete();
  }

  // ---------------------------------------------------------------- answers

  public void notifyError(ResponseCallback callback, EnumMap<DataKey, Object> response) {
    // A null callback is skipped, so the error is dropped.
    if (callback != null) {
      callback.onResponse(response);
    }
  }

  public void sendError(CommandCode command, ErrorCode error, ResponseCallback callback) {
    // The cast selects the Object overload; without it the call would resolve to this same method
    // and recurse until the stack overflows.
    sendError((Object) command, error, callback);
  }

  public void sendError(Object command, ErrorCode error, ResponseCallback callback) {
    // Error maps built here carry Command, ResponseCode Error and ErrorCode but no ErrorDetails,
    // unlike CommandCallback.onError.
    EnumMap<DataKey, Object> map = new EnumMap<>(DataKey.class);
    map.put(DataKey.Command, command);
    map.put(DataKey.ResponseCode, ResponseStatus.Error);
    map.put(DataKey.ErrorCode, error);
    notifyError(callback, map);
  }

  /** A command this reader does not offer. */
  public void handleCommand(CommandCode command, ResponseCallback callback) {
    // Every operation routed here answers NOT_SUPPORTED_BY_READER until a subclass overrides that
    // operation.
    sendError(command, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
  }

  private void send(CommandCode command, String frame, ResponseCallback callback) {
    // A null frame is answered with InvalidParameters and nothing is sent.
    if (frame == null) {
      sendError(command, ErrorCode.InvalidParameters, callback);
      return;
    }
    // Each send creates a new Command with the current timeout, so a change to timeout affects
    // only commands sent afterwards.
    new Command(command, frame, timeout).send(communicationManager, new CommandCallback(callback));
  }

  // ---------------------------------------------------------------- reader operations

  @Override
  public void readFirmwareVersion(ResponseCallback callback) {
    send(CommandCode.GetFirmwareVersion, VellerelCommandBuilder.buildVersionCommand(), callback);
  }

  public void readCapabilities(ResponseCallback callback) {
    send(CommandCode.ReadCapabilities, VellerelCommandBuilder.buildReadCapabilitiesCommand(), callback);
  }

  public void generateBeep(ResponseCallback callback) {
    handleCommand(CommandCode.GenerateBeep, callback);
  }

  @Override
  public void submitAidsList(Set<Aid> aids, ResponseCallback callback) {
    // The Set is copied into a list for the builder, so AIDs go out in the Set's iteration order,
    // with duplicates already removed.
    send(CommandCode.SubmitAIDsList,
        VellerelCommandBuilder.buildAidListCommand(CommandCode.SubmitAIDsList, new ArrayList<>(aids)), callback);
  }

  public void submitContactlessAidsList(Set<Aid> aids, ResponseCallback callback) {
    send(CommandCode.SubmitContactlessAIDsList,
        VellerelCommandBuilder.buildAidListCommand(CommandCode.SubmitContactlessAIDsList, new ArrayList<>(aids)),
        callback);
  }

  @Override
  public void configureAmountDolData(List<DataKey> dol, ResponseCallback callback) {
    // A copy is stored before the frame is sent. Later edits to the caller's list do not change
    // parsing, and the new DOL applies even if the reader rejects the command.
    amountDol = new ArrayList<>(dol);
    sendDol(CommandCode.ConfigureAmountDOLData, dol, callback);
  }

  @Override
  public void configureOnlineDolData(List<DataKey> dol, ResponseCallback callback) {
    onlineDol = new ArrayList<>(dol);
    sendDol(CommandCode.ConfigureOnlineDOLData, dol, callback);
  }

  @Override
  public void configureResponseDolData(List<DataKey> dol, ResponseCallback callback) {
    responseDol = new ArrayList<>(dol);
    sendDol(CommandCode.ConfigureResponseDOLData, dol, callback);
  }

  public void configureContactlessResponseDolData(List<DataKey> dol, ResponseCallback callback) {
    contactlessResponseDol = new ArrayList<>(dol);
    sendDol(CommandCode.ConfigureContactlessResponseDOLData, dol, callback);
  }

  public void configureContactlessOnlineDolData(List<DataKey> dol, ResponseCallback callback) {
    contactlessOnlineDol = new ArrayList<>(dol);
    sendDol(CommandCode.ConfigureContactlessOnlineDOLData, dol, callback);
  }

  private void sendDol(CommandCode command, List<DataKey> dol, ResponseCallback callback) {
    send(command, VellerelCommandBuilder.buildConfigureDolListCommand(command, dol), callback);
  }

  @Override
  public void sendEmvCommand(Map<DataKey, Object> parameters, ResponseCallback callback) {
    // The parameters must hold DataKey.Command as a CommandCode; a value of another type throws
    // ClassCastException here.
    CommandCode command = (CommandCode) parameters.get(DataKey.Command);
    // Final application selection has its own frame builder; every other EMV step uses the
    // transaction builder, which also receives the reader model.
    String frame = command == CommandCode.EMVFinalApplicationSelection
        ? VellerelCommandBuilder.buildApplicationIdCommand(parameters)
        : VellerelCommandBuilder.buildTransactionCommand(getReaderModel(), parameters);
    send(command, frame, callback);
  }

  @Override
  public void stopTransaction(ResponseCallback callback) {
    send(CommandCode.EMVTransactionStop, VellerelCommandBuilder.buildStopCommand(), callback);
  }

  @Override
  public void cancelOperation() {
    // Cancels through the manager and sends no callback; without a manager the call does nothing.
    if (communicationManager != null) {
      communicationManager.cancel();
    }
  }

  @Override
  public void waitForCardSwipe(ResponseCallback callback) {
    handleCommand(CommandCode.WaitForMagneticCardSwipe, callback);
  }

  @Override
  public void stopWaitingForSwipe() {}

  public void cancelSwipeWait() {
    stopWaitingForSwipe();
  }

  public void configureUserInterfaceOptions(Integer beepRepeats, UiOption displayRepetition, Byte displaySpeed,
      Byte displayLightLevel, ResponseCallback callback) {
    // The default ignores every argument and only answers NOT_SUPPORTED_BY_READER.
    handleCommand(CommandCode.ConfigureUserInterfaceOptions, callback);
  }

  public void configureTransactionOptions(Boolean swipePaymentEnabled, Boolean tapPaymentEnabled,
      Boolean insertPaymentEnabled, Boolean cvmRequired, Boolean pinBypassEnabled, Boolean amountDuringVasEnabled,
      Boolean onlineVasEnabled, Boolean onlineAuthorizationEnabled, Boolean onlineAuthTapPinRequired,
      Boolean contactlessQuickEmvEnabled, Boolean contactlessTornTransactionEnabled, Integer languageId,
      ResponseCallback callback) {
    // Reported under ConfigureContactlessTransaction whatever options are passed.
    handleCommand(CommandCode.ConfigureContactlessTransaction, callback);
  }

  public void retrieveLog(ResponseCallback callback) {
    handleCommand(CommandCode.RetrieveLog, callback);
  }

  public void submitPublicKey(PublicKey2 publicKey, ResponseCallback callback) {
    // Unlike the clear commands below, a public key is sent as a frame by default.
    send(CommandCode.SubmitPublicKey, VellerelCommandBuilder.buildKeyCommand(publicKey), callback);
  }

  public void clearAidsList(ResponseCallback callback) {
    handleCommand(CommandCode.ClearAIDsList, callback);
  }

  public void clearPublicKeys(ResponseCallback callback) {
    handleCommand(CommandCode.ClearPublicKeys, callback);
  }

  public void readBatteryInfo(ResponseCallback callback) {
    handleCommand(CommandCode.BatteryInfo, callback);
  }

  public void setEnergySaverModeTime(Integer time, ResponseCallback callback) {
    handleCommand(CommandCode.EnergySaverModeTime, callback);
  }

  public void setShutDownModeTime(Integer time, ResponseCallback callback) {
    handleCommand(CommandCode.ShutDownModeTime, callback);
  }

  public void rejectCommand(Map<DataKey, Object> parameters, ResponseCallback callback) {
    // The command comes from the map untyped, so the Object overload of sendError is used and the
    // value is echoed as given.
    sendError(parameters.get(DataKey.Command), ErrorCode.NOT_SUPPORTED_BY_READER, callback);
  }

  public Boolean isSupportedDevice(config.DeviceInfo deviceInfo) {
    // Any non-null device counts as supported by default.
    return deviceInfo != null;
  }

  /**
   * The skip* hooks and setTransactionFlag do nothing by default.
   */
  public void skipDolList(List<DataKey> dol) {}

  public void skipConfigList(List<DataKey> configList) {}

  public void skipAmountList(List<DataKey> dol) {}

  public void skipResponseList(List<DataKey> responseList) {}

  public void skipCardDolList(List<DataKey> cardDolList) {}

  public void setTransactionFlag(Boolean transactionFlag) {}

  public void executeTask(callback.ReaderTask task) {
    runOnWorker(task::run);
  }

  public cardreader.ReaderCallbacks getReaderInterface() {
    // Both interface getters return null by default, so callers must handle a missing interface.
    return null;
  }

  public cardreader.ReaderInterface getCardReaderInterface() {
    return null;
  }

  /**
   * Hands a command's outcome to a response callback: replies are parsed by command, errors,
   * timeouts and suspensions become an Error or Suspended response, card events pass through.
   */
  public class CommandCallback implements CommandListener {

    private final ResponseCallback callback;

    public CommandCallback(ResponseCallback callback) {
      this.callback = callback;
    }

    @Override
    public void onSuccess(CommandCode command, byte[] data) {
      // A null reply is treated as empty, so the parsers always receive an array.
      byte[] payload = data != null ? data : new byte[0];
      EnumMap<DataKey, Object> map;
      // Replies to the five EMV steps are parsed against the five stored DOL lists; the lists in
      // effect when a reply arrives decide how it is read.
      switch (command) {
        case EMVStartTransaction:
        case EMVFinalApplicationSelection:
        case EMVTransactionData:
        case EMVResumeTransaction:
        case EMVCompleteTransaction:
          map = VellerelResponseParser.parseEmvResponse(command, amountDol, responseDol, onlineDol,
              contactlessResponseDol, contactlessOnlineDol, payload);
          break;
        case GetFirmwareVersion:
        case ReadVersion:
          map = VellerelResponseParser.parseFirmwareVersion(payload);
          break;
        case ReadCapabilities:
          // The reader model is passed so the capabilities reply is read for that model.
          map = VellerelResponseParser.parseReaderCapabilities(getReaderModel(), payload);
          break;
        default:
          // Other commands carry no parsed data, so the map ends up holding only Command and
          // ResponseCode.
          map = new EnumMap<>(DataKey.class);
          break;
      }
      // Set after parsing, so it always names the command that was sent, overriding anything the
      // parser put there.
      map.put(DataKey.Command, command);
      // A parser may set its own ResponseCode; Success is only the default for replies that set
      // none.
      if (!map.containsKey(DataKey.ResponseCode)) {
        map.put(DataKey.ResponseCode, ResponseStatus.Success);
      }
      answer(map);
    }

    @Override
    public void onError(CommandCode command, ErrorCode error, String message, byte[] data) {
      EnumMap<DataKey, Object> map = new EnumMap<>(DataKey.class);
      map.put(DataKey.Command, command);
      map.put(DataKey.ResponseCode, ResponseStatus.Error);
      map.put(DataKey.ErrorCode, error);
      map.put(DataKey.ErrorDetails, message);
      answer(map);
    }

    @Override
    public void onTimeout(CommandCode command, String message) {
      // A timeout becomes an ordinary error with ErrorCode ReaderTimeout and no data.
      onError(command, ErrorCode.ReaderTimeout, message, null);
    }

    @Override
    public void onProgress(CommandCode command, CardEvent event, String message) {
      if (callback != null) {
        // Progress events go to onCardEvent, not onResponse.
        callback.onCardEvent(event, message);
      }
    }

    @Override
    public void onSendOK(CommandCode command, String message) {}

    @Override
    public void onSuspended(CommandCode command) {
      EnumMap<DataKey, Object> map = new EnumMap<>(DataKey.class);
      map.put(DataKey.Command, command);
      // A suspended response carries no ErrorCode, so callers must look at ResponseCode to
      // recognise it.
      map.put(DataKey.ResponseCode, ResponseStatus.Suspended);
      answer(map);
    }

    private void answer(EnumMap<DataKey, Object> map) {
      if (callback != null) {
        callback.onResponse(map);
      }
    }
  }
}
