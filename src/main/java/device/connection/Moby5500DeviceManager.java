/*
 * Drives LED-sequence pairing for the Moby5500 reader, with the same singleton pattern as the
 * other managers. pair opens the channel on a background task and then sends the start-LED
 * command. StartLedCallback either reports success at once or stores the session in
 * pairingCallback and hands it the parsed LED frames together with a ConfirmPairingListener. When
 * the user confirms, confirmPairing waits two seconds on the main looper and sends the confirm
 * command; once that command is sent, the session hears of success and the listener gets a
 * positive result. pairingCallback is the state shared by these steps, and an error while it is
 * set cancels pairing.
 */
package device.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

import api.PlatformUtils;
import callbacks.PairingConfirmation;
import callbacks.ReaderListener;
import callbacks.ReaderSession;
import vellerel.CommunicationManager;
import vellerel.OpenStatus;
import api.CommandListener;
import api.OpenListener;
import config.DeviceInfo;
import config.OpenConfig;
import models.ResponseFrame;
import protocol.FrameParser;

/**
 * Moby5500 specific implementation with LED-sequence pairing.
 */
public class Moby5500DeviceManager extends ReaderBase {

  /**
   * Held statically so getInstance keeps returning the same manager until release clears it; later
   * getInstance calls ignore their argument.
   */
  private static api.ReaderProvider instance;

  /**
   * Passed to the session with each LED sequence, so its confirm() leads back into confirmPairing
   * on this manager.
   */
  private PairingConfirmation pairingCompleteListener = new ConfirmPairingListener(this);

  /**
   * Set by StartLedCallback when the LED sequence arrives. It is cleared with the success or
   * cancel notice, so non-null means pairing is in progress.
   */
  callbacks.ReaderSession pairingCallback;

  /**
   * Shared listener behaviour for pairing commands. Timeouts, progress and suspension are ignored,
   * and only errors act. Subclasses supply onSuccess.
   */
  abstract class PairingCallbackBase implements CommandListener {

    @Override
    public void onTimeout(types.CommandCode command, String message) {
      // do nothing
    }

    @Override
    public void onError(
        types.CommandCode command, types.ErrorCode errorCode, String message, byte[] response) {
      Log.e(
          "MOBY5500DeviceManager",
          "PairingCommandCallback::onError::Command::"
              + command.toString()
              + "::errorCode::"
              + errorCode
              + "::message::"
              + message);
      // While a session is pending, any error cancels pairing and no disconnect happens. Otherwise
      // only CardReaderNotConnected disconnects, and on Bluetooth the message must contain
      // "Bluetooth channel". A Bluetooth error with the message "timeout" is ignored, while the
      // same code on USB disconnects.
      if (hasPairingCallback()) cancelPairing();
      else if (types.ErrorCode.CardReaderNotConnected == errorCode) {
        if (getConnectionType() == x5.ChannelType.Bluetooth
            && !message.contains("Bluetooth channel")) return;
        disconnectWithMessage(message);
      }
    }

    @Override
    public void onProgress(types.CommandCode command, x5.CardEvent cardEvent, String message) {
      // do nothing
    }

    @Override
    public void onSendOK(types.CommandCode command, String message) {
      Log.e(
          "MOBY5500DeviceManager",
          "PairingCommandCallback::onCommandSent::Command::" + command.toString() + "::msg::" + message);
    }

    @Override
    public void onSuspended(types.CommandCode command) {

    }
  }

  private boolean hasPairingCallback() {
    return pairingCallback != null;
  }

  private void cancelPairing() {
    // When the platform needs a worker thread and this is not the main thread, the notice is
    // deferred. The session is taken and the field cleared now, before the task runs.
    if (PlatformUtils.requiresWorkerThread() && !isOnMainThread()) {
      final callbacks.ReaderSession session = pairingCallback;
      pairingCallback = null;
      runOnWorker(
          new Runnable() {
            @Override
            public void run() {
              session.onPairingCancelled();
            }
          });
    } else {
      // On this path the session is notified first and cleared afterwards, so the field is still
      // set while onPairingCancelled runs. Callers check hasPairingCallback first, because this
      // line dereferences the field.
      pairingCallback.onPairingCancelled();
      pairingCallback = null;
    }
  }

  /**
   * Mirrors cancelPairing but reports success, with the same split between the deferred path and
   * the direct path, and the same precondition that a session is pending.
   */
  private void finishPairing() {
    if (PlatformUtils.requiresWorkerThread() && !isOnMainThread()) {
      final callbacks.ReaderSession session = pairingCallback;
      pairingCallback = null;
      runOnWorker(
          new Runnable() {
            @Override
            public void run() {
              session.onPairingSucceeded();
            }
          });
    } else {
      pairingCallback.onPairingSucceeded();
      pairingCallback = null;
    }
  }

  private Moby5500DeviceManager(CommunicationManager communicationManager) {
    this.communicationManager = communicationManager;
  }

  public static api.ReaderProvider getInstance(CommunicationManager communicationManager) {
    if (instance == null) {
      instance = new Moby5500DeviceManager(communicationManager);
    }
    return instance;
  }

  @Override
  public boolean release() {
    instance = null;
    // Clearing the static reference before the base release lets the next getInstance build a new
    // manager.
    return super.release();
  }

  @Override
  public constants.ReaderModel getReaderModel() {
    return constants.ReaderModel.MOBY5500;
  }

  final void onLedResponse(final byte[] data) {
    // The session is read now, on the calling thread. The deferred task therefore still delivers
    // to it even if the field is cleared before the task runs. The frames are parsed inside the
    // task as well.
    final callbacks.ReaderSession session = pairingCallback;
    runOnWorker(
        new Runnable() {
          @Override
          public void run() {
            final ArrayList<ResponseFrame> response = ResponseFrame.parse(data);
            session.onLedSequence(response, pairingCompleteListener);
          }
        });
  }

  /**
   * Reached through ConfirmPairingListener.confirm(). The send is posted to the main looper with a
   * 2000 ms delay, so the confirm command goes out two seconds after confirmation, whichever
   * thread confirm() ran on.
   */
  final void confirmPairing() {
    // wait for 2 seconds
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(
        new Runnable() {
          public void run() {
            // confirm pairing
            Log.wtf("MOBY5500DeviceManager", "confirmPairing");
            // The confirm command uses a 30000 timeout. onSuccess is left empty because completion
            // is reported as soon as the command is sent, in onSendOK, not when the reader
            // answers. Errors go through the shared handler, which cancels the pending pairing.
            communicationManager.execute(
                types.CommandCode.InternalUseOnly_ConfirmLedSequence,
                "FFFFFFFF02",
                30000,
                new PairingCallbackBase() {
                  @Override
                  public void onSuccess(types.CommandCode command, byte[] data) {}

                  @Override
                  public void onError(
                      types.CommandCode command,
                      types.ErrorCode errorCode,
                      String message,
                      byte[] response) {
                    super.onError(command, errorCode, message, response);
                  }

                  @Override
                  public void onSendOK(types.CommandCode command, String msg) {
                    super.onSendOK(command, msg);
                    if (hasPairingCallback()) {
                      finishPairing();
                    } else
                      Log.wtf("MOBY5500DeviceManager", "pairing success - callback " + "not initalized");
                    // The listener gets a success result even when no session was pending; when
                    // one was pending, the session is told first.
                    notifyResult(listener, true, null);
                  }

                });
          }
        },
        2000);
  }

  private void startLedPairing(DeviceInfo deviceInfo, final ReaderSession session) {
    // Opens the channel for the given device with a new FrameParser. Only a successful open goes
    // on to the start-LED command. A failed open ends the attempt with a negative result that
    // carries the status text.
    communicationManager.open(
        new OpenConfig(deviceInfo),
        new FrameParser(),
        new OpenListener() {

          @Override
          public void onOpenError(OpenStatus status) {
            final String message = status.toString();
            Log.e(
                "MOBY5500DeviceManager", "startLedPairing::onOpenError::message::" + message);
            notifyResult(listener, false, message);
          }

          @Override
          public void onOpenSuccess() {
            // send start led sequence
            startLedSequence(session);
          }

          @Override
          public void onClose(String message) {
            // not used by Moby5500
          }
        });
  }

  private void startLedSequence(final callbacks.ReaderSession session) {
    // StartLedCallback receives the reply and chooses between immediate success and an LED
    // sequence for the user to confirm.
    communicationManager.execute(
        types.CommandCode.InternalUseOnly_StartLedSequence,
        "FFFFFFFF01",
        30000,
        new StartLedCallback(this, session));
  }

  @Override
  public boolean pair(
      final Context context,
      Boolean suppressPrompt,
      ReaderListener readerListener,
      final ReaderSession session) {
    // Without a known device nothing starts and false is returned. A true result only means
    // pairing has started; the outcome arrives later through the listener.
    if (communicationManager.getDeviceInfo() == null) {
      return false;
    }
    listener = readerListener;
    // Context setup and the channel opening run on the task runner, so pair returns without
    // waiting for them. suppressPrompt plays no part.
    util.TaskRunner.getInstance()
        .execute(
            new Runnable() {
              @Override
              public void run() {
                initContext(context);
                startLedPairing(communicationManager.getDeviceInfo(), session);
              }
            });
    return true;
  }

  @Override
  public api.ReaderInfo getReaderInfo() {
    return createReaderInfo();
  }

  @Override
  public api.TerminalOps getTerminalOps() {
    return createTerminalOps();
  }

  @Override
  protected boolean supportsAudioJack() {
    return false;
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
}
