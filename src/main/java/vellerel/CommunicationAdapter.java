/*
 * Puts the DeviceLink interface on top of the reader library's CommunicationManagerBase. open,
 * close and exchange each queue a task on TaskRunner and return at once, so every result arrives
 * through a listener rather than a return value. The open task gets a manager for the configured
 * channel and stores it in the shared manager field. cancel, isConnected, getChannelType, close
 * and exchange all read that field, and the close task clears it. ReaderCallback watches the open
 * connection and closes it on errors, while a new CommandCallback for each exchange turns library
 * callbacks and response bytes into CommandListener calls.
 */
package vellerel;

import android.content.Context;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.util.List;

import util.HexUtils;
import util.Log2;
import util.TaskRunner;
import api.CommandListener;
import api.DeviceLink;
import api.OpenListener;
import x5.CardEvent;
import x5.ChannelType;
import types.CommandCode;
import types.ErrorCode;
import x5.ResponseStatus;
import config.DeviceInfo;
import config.DeviceParams;
import config.OpenConfig;

public class CommunicationAdapter implements DeviceLink {
	private static final String TAG = "VellerelCommunicationAdapter";


	/**
	 * Application context passed to the library each time open obtains a manager.
	 */
	private Context context;
	private download downloader = new download();


	/**
	 * Vellerel communication manager reference
	 */
	private CommunicationManagerBase manager;

	/**
	 * Construct an instance with the given application context.
	 */
	public CommunicationAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Returns the current channel type, or AUDIOJACK if the manager is not initialized.
	 */
	private CommunicationManagerBase.DeviceCommunicationChannel currentChannel() {
		// The field is read once into a local so that a close task nulling it cannot slip in
		// between the null check and the call.
		CommunicationManagerBase current = manager;
		return current != null ? current.getDeviceCommunicationChannel() : CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
	}

	@Override
	public boolean cancel() {
		// Returns true once cancellation is requested; the library then reports it through
		// CommandCallback.onError as CANCEL_EXCHANGE_SUCCESS, which is not passed on.
		CommunicationManagerBase current = manager;
		if (current != null) {
			current.cancelExchange();
			return true;
		}
		return false;
	}

	@Override
	public boolean isConnected() {
		CommunicationManagerBase current = manager;
		return current != null && current.isConnected();
	}

	@Override
	public void open(final OpenConfig config, final OpenListener listener) {
		// The device is opened on the task runner, so this method returns before the open has
		// finished.
		TaskRunner taskRunner = TaskRunner.getInstance();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The result of getInstance replaces any manager already held.
				CommunicationManagerBase.DeviceCommunicationChannel channel = CommunicationHelper.toDeviceChannel(config.getChannelCode());
				manager = CommunicationManagerBase.getInstance(channel, context);
				DeviceInfo di = config.getDeviceInfo();
				DeviceParams params = config.getDeviceParams();
				// Without DeviceInfo, a null device name goes to openDevice.
				String deviceName = di != null ? di.getDeviceName() : null;
				int deviceStatus;

				//Set the opening timeout for Bluetooth connections.
				if (channel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
					((BluetoothManager)manager).setOpeningBreakTimeout(config.getOpeningBreakTimeout());
				}

				// Without DeviceParams the shorter openDevice overload is used. Both paths open in
				// duplex mode with a new ReaderCallback holding the same listener, so later
				// connection errors can reach that listener through close.
				if (params == null) {
					deviceStatus = manager.openDevice(deviceName, new ReaderCallback(listener), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
				} else {
					deviceStatus = manager.openDevice(deviceName, params.getParams(), new ReaderCallback(listener), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
				}
				// Codes that match no constant become UNKNOWN, e.g. 7 gives UNKNOWN, which then
				// goes to onOpenError.
				OpenStatus status = OpenStatus.fromCode(deviceStatus);
				Log2.info(TAG, "openDevice::deviceStatus::" + status.toString());
				switch(status) {
					case OPEN_DEVICE_SUCCESS:
						if (listener != null) listener.onOpenSuccess();
						break;
					default:
						if (listener != null) listener.onOpenError(status);
				}
			}
		};
		taskRunner.execute(task);
	}

	@Override
	public ChannelType getChannelType() {
		CommunicationManagerBase current = manager;
		if (current != null && current.isConnected()) {
			return CommunicationHelper.toCommunicationType(current.getDeviceCommunicationChannel());
		}
		return ChannelType.UNKNOWN;
	}

	@Override
	public void close(final String reason, final OpenListener listener) {
		TaskRunner taskRunner = TaskRunner.getInstance();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The device is closed before its audio resources are released. The manager
				// reference is still set at this point, which lets currentChannel report the real
				// channel instead of its AUDIOJACK default.
				if (manager != null) {
					manager.closeDevice();
				}

				if (currentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK && manager != null) {
					// The cast is inside the try, so any exception from it or from the release is
					// logged, and the manager is still cleared and the listener still told.
					try {
						AudioJackManager audioManger = (AudioJackManager) manager;
						audioManger.closeAudioResource();
					} catch (Exception e) {
						Log2.error(TAG, e);
					}
				}
				// Once this is cleared, isConnected is false, getChannelType gives UNKNOWN, cancel
				// returns false and exchange reports CardReaderNotConnected until the next open.
				manager = null;

				if (listener != null) listener.onClose(reason);
			}
		};
		taskRunner.execute(task);
	}

	@Override
	public void exchange(final CommandCode command, final String commandString, final int timeout, final CommandListener listener) {
		TaskRunner taskRunner = TaskRunner.getInstance();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The listener is called with no null check, so exchange needs a non-null
				// listener.
				if (manager == null || !manager.isConnected()) {
					listener.onError(command, ErrorCode.CardReaderNotConnected, "", null);
					return;
				}

				// Spaces are removed before hex parsing, so "00 A4 04" becomes "00A404". A null or
				// empty byte list is reported as InvalidParameters and nothing is sent.
				String commandStringNoSpaces = commandString.replaceAll(" ", "");
				List<Byte> cmdLst = HexUtils.hexToBytes(commandStringNoSpaces);
				if (cmdLst == null || !(cmdLst.size() > 0)) {
					listener.onError(command, ErrorCode.InvalidParameters, "", null);
					return;
				}

				Log2.info(TAG, "Sent command");
				// When the call comes through Command.send, the timeout is in milliseconds. Each
				// exchange gets its own CommandCallback carrying the code and the original text,
				// so its callbacks name the right command.
				int result = manager.exchangeData(cmdLst, timeout, new CommandCallback(command, commandString, listener));
				// 0 means the exchange started; -2 means not connected; any other code is reported as busy.
				switch (result) {
					case 0:
						break;
					case -2:
						listener.onError(command, ErrorCode.CardReaderNotConnected, "", null);
						break;
					case -3:
						// Busy results send a DeviceBusy progress event before the error.
						listener.onProgress(command, CardEvent.DeviceBusy, null);
						listener.onError(command, ErrorCode.CardReaderBusy, "", null);
						break;
					case -4:
						listener.onProgress(command, CardEvent.DeviceBusy, null);
						listener.onError(command, ErrorCode.CardReaderBusy, "", null);
						break;
					default:
						listener.onProgress(command, CardEvent.DeviceBusy, null);
						listener.onError(command, ErrorCode.CardReaderBusy, "", null);
						break;
				}
			}
		};
		taskRunner.execute(task);
	}

	/**
	 * Implementation of connection callback to handle reader close.
	 */
	private class ReaderCallback implements CommunicationCallBack {

		/**
		 * Listener from open. Errors pass it to close, so its onClose gets the library's error
		 * message as the reason.
		 */
		private OpenListener listener;

		public ReaderCallback(OpenListener listener) {
			this.listener = listener;
		}

		@Override
		public void onError(int msgInt, String msg) {
			Log2.info(TAG, "VellerelConnectionCallback::onError::" + ErrorCode.fromCode(msgInt) + "::message::"+msg);
			// On Bluetooth only error code 20 closes the connection.
			if (msgInt != 20 && currentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) return;
			// On channels other than Bluetooth, every error reaches here. This calls the adapter's
			// own close, which queues a task and clears the manager.
			close(msg, listener);
		}

		@Override
		public void onProgress(byte[] msgStr) {
			String progress = HexUtils.bytesToHex(msgStr);
			Log2.info(TAG, "VellerelConnectionCallback::onProgress::" + progress);
		}

		@Override
		public void onReceive(byte[] cardReaderData) {
			try {
				// Data arriving on the connection callback is only logged and never forwarded. A
				// parse failure is caught and logged.
				CardResponse response = new CardResponse(cardReaderData);
				if (response.getResponseStatus() == ResponseStatus.Success)
					Log2.info(TAG, "VellerelReaderConnectionHandler::onReceive::" + response.getPayloadHex());
				else
					Log2.info(TAG, "VellerelReaderConnectionHandler::onReceive::" + response.getStatusWord());
			} catch (Exception ex) {
				Log2.error(TAG, ex);
			}
		}

		@Override
		public void onSendOK() {
			Log2.info(TAG, "VellerelConnectionCallback::onSendOK::");
		}

		@Override
		public void onTimeout() {
			Log2.info(TAG, "VellerelConnectionCallback::onTimeout::");
		}

	}

	/**
	 * Sends a command to the VellerelManager and handles its return.
	 */
	private class CommandCallback implements CommunicationCallBack {
		private final CommandCode command;
		private final String commandString;
		private final CommandListener callback;

		public CommandCallback(CommandCode command, String commandString, CommandListener callback) {
			this.command = command;
			this.commandString = commandString;
			this.callback = callback;
		}

		@Override
		public void onError(int msgInt, String msg) {
			Log2.info(TAG, "VellerelCommandCallback::onError::msgInt::" + msgInt + "::msg::" + msg);
			// The library's integer code is mapped to an ErrorCode before it is checked.
			ErrorCode errorCode = ErrorCode.fromCode(msgInt);

			if (ErrorCode.CANCEL_EXCHANGE_SUCCESS == errorCode) {
				//Cancel exchange successful; not reported to the listener.
				return;
			} else if (ErrorCode.BLUETOOTH_CHANNEL_DISCONNECTED == errorCode
					|| ErrorCode.AUDIO_STREAM_INTERRUPTED == errorCode
					|| ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode
					|| ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode
					|| ErrorCode.DEVICE_NOT_DETECTED == errorCode
					|| (ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE == errorCode && msg.equals("usb device unpluged"))
					) {
				// Disconnect-type codes are merged into one status for the listener.
				// DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE is merged only when the message is exactly
				// "usb device unpluged"; otherwise it is passed on unchanged.
				errorCode = ErrorCode.CardReaderNotConnected;
			}
			callback.onError(command, errorCode, msg, null);
		}

		@Override
		public void onProgress(byte[] msgStr) {
			String progressStr = HexUtils.bytesToHex(msgStr);
			// The progress bytes go to the listener both as the mapped CardEvent and as their hex
			// string.
			CardEvent cardStatus = CommunicationHelper.toCardStatus(progressStr);
			Log2.info(TAG, "VellerelCommandCallback::onProgress::" + progressStr + "::" + cardStatus);
			callback.onProgress(command, cardStatus, progressStr);
		}

		@Override
		public void onReceive(byte[] cardReaderData) {
			Log2.info(TAG, "VellerelCommandCallback::onReceive::command::"+ command + "::data::"+ HexUtils.bytesToHex(cardReaderData));
			// LED sequence commands skip response parsing, and their raw bytes go straight to
			// onSuccess.
			if(command == CommandCode.InternalUseOnly_StartLedSequence ||
					command == CommandCode.InternalUseOnly_RestartLedSequence ||
					command == CommandCode.InternalUseOnly_CancelLedSequence ||
					command == CommandCode.InternalUseOnly_ConfirmLedSequence
			) {
				callback.onSuccess(command, cardReaderData);
			} else {
				try {
					CardResponse response = new CardResponse(cardReaderData);
					ErrorCode status = response.getStatus();
					ResponseStatus responseStatus = response.getResponseStatus();
					switch (responseStatus) {
						case Success:
							callback.onSuccess(command, response.getRawData());
							break;
						case Suspended:
							callback.onSuspended(command);
							break;
						case Error:
							// These three card statuses count as success and deliver the raw data.
							// Other errors carry the status word in the message.
							if(status == ErrorCode.CardNotYetValid || status == ErrorCode.RSAKeyNotFound  || status == ErrorCode.CardExpired)
								callback.onSuccess(command, response.getRawData());
							else
								callback.onError(command, response.getStatus(), "Error Message: "+response.getStatusWord() , response.getRawData());
							break;
					}
				} catch (Exception e) {
					Log2.error(TAG, e);
					// Any parse exception, such as one from empty data, is reported as
					// InvalidCommandResponse.
					callback.onError(command, ErrorCode.InvalidCommandResponse,"received empty response", null);
				}
			}
		}

		@Override
		public void onSendOK() {
			Log2.info(TAG, "VellerelCommandCallback::onSendOK");

			// Passes the command text as it was given, spaces included.
			callback.onSendOK(command, commandString);
		}

		@Override
		public void onTimeout() {
			Log2.info(TAG, "VellerelCommandCallback::onTimeout");
			callback.onTimeout(command, "Timeout exceeded");
		}

	}
}
