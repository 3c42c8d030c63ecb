/*
 * Manager for the RP350x audio-jack reader. initialize maximizes volume and registers a headset
 * receiver, and readerReady records that a receiver is registered: a repeated initialize
 * unregisters the earlier one first, and release unregisters only while one is active. Device
 * search reports one fixed audio-jack device instead of scanning. The UI-options, beep and
 * capability requests are built as hex frames and sent through the communication manager with the
 * shared timeout.
 */
package device.connection;

import android.content.Context;

import java.util.EnumMap;

import callbacks.ReaderListener;
import callbacks.ResponseCallback;
import vellerel.Command;
import vellerel.CommunicationManager;
import types.CommandCode;
import types.ErrorCode;
import constants.UiOption;

public final class Rp350xDeviceManager extends ReaderBase {

  private static api.ReaderProvider instance;

  private Rp350xDeviceManager(CommunicationManager communicationManager) {
    this.communicationManager = communicationManager;
  }

  public static api.ReaderProvider getInstance(CommunicationManager communicationManager) {
    if (instance == null) {
      instance = new Rp350xDeviceManager(communicationManager);
    }
    return instance;
  }

  @Override
  public boolean release() {
    util.Log2.debug("RP350XDeviceManager", "release");
    // Unregistering only while readerReady is set means a release without initialize, or a second
    // release, does not unregister a receiver that is not registered.
    if (readerReady) {
      unregisterHeadsetReceiver(context, headsetReceiver);
    }
    readerReady = false;
    instance = null;
    return super.release();
  }

  @Override
  public constants.ReaderModel getReaderModel() {
    return constants.ReaderModel.RP350x;
  }

  @Override
  public api.ReaderInfo getReaderInfo() {
    return createReaderInfo();
  }

  @Override
  public boolean initialize(Context context, ReaderListener readerListener) {
    util.Log2.debug("RP350XDeviceManager", "initialize");
    // A previous initialize left a receiver registered against the old context, so that receiver
    // is removed before the context is replaced.
    if ((this.context != null && readerReady)) {
      unregisterHeadsetReceiver(this.context, headsetReceiver);
    }
    // The application context is kept rather than the caller's context, and the receiver is
    // registered against it, so the registration is not bound to the caller's context.
    this.context = context.getApplicationContext();
    this.listener = readerListener;
    maximizeVolume();
    registerHeadsetReceiver(this.context, headsetReceiver);
    readerReady = true;
    // The base initialize still receives the caller's original context.
    return super.initialize(context, readerListener);
  }

  @Override
  protected boolean supportsAudioJack() {
    return true;
  }

  @Override
  protected boolean supportsBluetooth() {
    return false;
  }

  @Override
  protected boolean supportsTerminalOps() {
    return false;
  }

  @Override
  protected boolean supportsUsb() {
    return false;
  }

  @Override
  public void configureUserInterfaceOptions(
      Integer beepRepeats,
      UiOption displayRepetition,
      Byte displaySpeed,
      Byte displayLightLevel,
      ResponseCallback callback) {

    // The beep time is sent as beepRepeats × 1000 in four hex digits, so 65 gives 65000 = FDE8 and
    // is accepted, while 66 gives 66000 > 65535 and is rejected. A missing repetition option or a
    // light level other than 0 or 1 is rejected too.
    if (beepRepeats * 1000 > 65535
        || displayRepetition == null
        || (displayLightLevel != 0 && displayLightLevel != 1)) {
      // Invalid input is reported to the callback as an error map with InvalidParameters, and
      // nothing is sent to the reader.
      EnumMap<types.DataKey, Object> map = new EnumMap<>(types.DataKey.class);
      map.put(types.DataKey.Command, CommandCode.ConfigureUserInterfaceOptions);
      map.put(types.DataKey.ResponseCode, x5.ResponseStatus.Error);
      map.put(types.DataKey.ErrorCode, ErrorCode.InvalidParameters);
      notifyError(callback, map);
      return;
    }

    // combine to commandString
    String dataString =
        String.format(
            "%04X%s%02X%02X",
            beepRepeats * 1000, displayRepetition.getValue(), displaySpeed, displayLightLevel);
    // The length field counts bytes, at two hex characters each. If the repetition value is two
    // hex characters, the data is 4 + 2 + 2 + 2 = 10 characters, so the field is "0005".
    String dataStringLength = String.format("%04X", dataString.length() / 2);
    // The frame is the fixed header, then the two-byte length, then the data, then a trailing
    // "00".
    String commandString = "FF810600" + dataStringLength + dataString + "00";

    Command command = new Command(CommandCode.ConfigureUserInterfaceOptions, commandString, timeout);
    command.send(communicationManager, new CommandCallback(callback));
  }

  @Override
  public void generateBeep(ResponseCallback callback) {
    Command command =
        new Command(CommandCode.GenerateBeep, VellerelCommandBuilder.buildEnableBeepCommand(), timeout);
    command.send(communicationManager, new CommandCallback(callback));
  }

  @Override
  public void readCapabilities(ResponseCallback callback) {
    Command command =
        new Command(CommandCode.ReadCapabilities, VellerelCommandBuilder.buildReadCapabilitiesCommand(), timeout);
    command.send(communicationManager, new CommandCallback(callback));
  }

  @Override
  public void searchDevices(
      Context context, Boolean suppressPrompt, Long timeout, final callbacks.DeviceCallback callback) {
    // report audio jack
    reportAudioJackOutput(context, Boolean.TRUE, callback);
  }

  /**
   * Reports a single device on the audio-jack channel and then ends discovery at once, on the
   * calling thread. context and suppressPrompt play no part.
   */
  public void reportAudioJackOutput(
      Context context, Boolean suppressPrompt, final callbacks.DeviceCallback callback) {

    config.DeviceInfo device =
        new config.DeviceInfo(getReaderModel(), x5.ChannelType.AudioJack, "RP350x", "Audio Jack");
    callback.onDeviceDiscovered(device);
    callback.onDiscoveryComplete();
  }

  @Override
  public api.TerminalOps getTerminalOps() {
    return createTerminalOps();
  }
}
