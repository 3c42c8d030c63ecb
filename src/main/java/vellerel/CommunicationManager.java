/*
 * Gives clients one front for a DeviceLink adapter and controls when commands may go through it.
 * setAdapter must be called before execute can succeed, because it sets the ready flag. open has a
 * DeviceOpener open the device through the adapter and records the resulting OpenStatus. execute
 * checks its input and readiness, may reopen an audio jack reader that has been idle, and then
 * sends through the adapter wrapped in CommandForwarder. That forwarder renames callbacks to the
 * requested command, refreshes the activity time and tracks the RKI mode flag.
 */
package vellerel;

import com.landicorp.emv.comm.api.CommunicationManagerBase;

import util.Log2;
import api.CommandListener;
import api.DeviceLink;
import api.DeviceOpener;
import api.OpenListener;
import x5.CardEvent;
import x5.ChannelType;
import types.CommandCode;
import types.ErrorCode;
import config.DeviceInfo;
import config.OpenConfig;

public class CommunicationManager {

	private static final String TAG = "VellerelCommunicationManager";


	/**
	 * Set only by setAdapter and cleared by reset. While false, execute refuses commands with
	 * ReaderNotInitialized.
	 */
	private boolean ready;

	/**
	 * Starts as failed, becomes success only through open's listener, and goes back to failed on
	 * close or reset.
	 */
	private OpenStatus openStatus = OpenStatus.OPEN_DEVICE_FAILED;


	private DeviceLink adapter;

	/**
	 * Kept so that execute can reopen an idle reader with the same config and opener.
	 */
	private OpenConfig openConfig;
	private DeviceOpener opener;

	private DeviceInfo deviceInfo;

	/**
	 * System.nanoTime value of the last successful open or command reply, used only through
	 * differences. It stays -1 until the first one.
	 */
	private long lastActivityNanos = -1;

	/**
	 * Set when EnableRkiMode succeeds and cleared when it times out.
	 */
	private boolean rkiMode;

	public CommunicationManager() {
		Log2.info(TAG, "Vellerel API version::"+ CommunicationManagerBase.getLibVersion());
	}

	public boolean cancel() {
		if (adapter != null) {
			// Returns false when no adapter is set.
			return adapter.cancel();
		}
		return false;
	}

	public void close(final String reason, final OpenListener listener) {
		// With no adapter the listener is never called.
		if (adapter == null) {
			Log2.info(TAG, "Already closed, VellerelCommunicationAdapter is null");
			return;
		}

		// The wrapper resets openStatus only when the adapter reports onClose. The adapter itself
		// stays set, so a later open reuses it.
		adapter.close(reason, new OpenListener() {
			@Override
			public void onOpenError(OpenStatus status) {
				Log2.info(TAG, "close()::onOpenError");
			}

			@Override
			public void onClose(String reason) {
				Log2.info(TAG, "close()::onClose");
				openStatus = OpenStatus.OPEN_DEVICE_FAILED;
				if (listener != null) listener.onClose(reason);
			}

			@Override
			public void onOpenSuccess() {
				Log2.info(TAG, "close()::onOpenSuccess");
			}
		});
	}

	public void execute(final CommandCode commandCode, final String commandString, final int timeout, final CommandListener listener) {
		ErrorCode error;

		// A null text is checked before readiness. Both failures reach the listener at once, on
		// the calling thread.
		if (commandString == null) {
			error = ErrorCode.InvalidParameters;
		}
		else if (!ready) {
			error = ErrorCode.ReaderNotInitialized;
		}
		else {
			Log2.info(TAG, "Sending command::" + commandCode + "::commandString::" + commandString + "::timeout::" + timeout);
			// An idle audio jack reader is reopened first when an opener and config are held. The
			// command is then sent only after a successful reopen, and a failed reopen is reported
			// as CardReaderNotConnected.
			if (isReaderInactive() && opener != null && openConfig != null) {
				Log2.info(TAG, "Reader inactive attempting to open connection");
				// This listener leaves openStatus and the activity time unchanged. Only a
				// successful reply through CommandForwarder refreshes the timestamp.
				opener.open(adapter, openConfig, new OpenListener() {
					@Override
					public void onOpenError(OpenStatus status) {
						Log2.info(TAG, "execute()::onOpenError");
						listener.onError(commandCode, ErrorCode.CardReaderNotConnected, "", null);
					}
					@Override
					public void onClose(String reason) {
						Log2.info(TAG, "execute()::onOpenClose");
					}
					@Override
					public void onOpenSuccess() {
						Log2.info(TAG, "execute()::onOpenSuccess");
						adapter.exchange(commandCode, commandString, timeout, new CommandForwarder(commandCode, listener));
					}
				});
			}
			else {
				adapter.exchange(commandCode, commandString, timeout, new CommandForwarder(commandCode, listener));
			}
			return;
		}

		listener.onError(commandCode, error, "", null);
	}

	public DeviceInfo getDeviceInfo() {
		return this.deviceInfo;
	}

	public ChannelType getChannelType() {
		if (adapter != null) {
			return adapter.getChannelType();
		}
		return ChannelType.UNKNOWN;
	}

	public OpenStatus getOpenStatus() {
		return openStatus;
	}

	public boolean isConnected() {
		return (adapter != null && adapter.isConnected());
	}

	public boolean isReady() {
		return ready;
	}

	public void open(OpenConfig openConfig, DeviceOpener openner, final OpenListener listener) {
		// When already connected the earlier config and opener are kept and the open counts as
		// done.
		if (isConnected()) {
			listener.onOpenSuccess();
			return;
		}

		// Config and opener are stored before the adapter check, so even an attempt that fails is
		// remembered for a reopen in execute.
		this.openConfig = openConfig;
		this.opener = openner;

		if (adapter == null) {
			Log2.info(TAG, "VellerelCommunicationAdapter is null");
			// Reported at once, on the calling thread, without changing openStatus.
			listener.onOpenError(OpenStatus.OPEN_DEVICE_FAILED);
		}
		else {
			//Ask the opener to open the device through the adapter and report the result.
			openner.open(adapter, openConfig, new OpenListener() {
				@Override
				public void onOpenError(OpenStatus status) {
					openStatus = status;
					listener.onOpenError(status);
				}

				@Override
				public void onClose(String reason) {
					listener.onClose(reason);
				}

				@Override
				public void onOpenSuccess() {
					openStatus = OpenStatus.OPEN_DEVICE_SUCCESS;
					// Counts as activity, so an audio jack reader is treated as active for the
					// next 170 seconds.
					updateActivity();
					listener.onOpenSuccess();
				}
			});
		}
	}


	/**
	 * Keeps the opener and deviceInfo. setAdapter must run again before execute will accept
	 * commands.
	 */
	public void reset() {
		ready = false;
		openConfig = null;
		openStatus = OpenStatus.OPEN_DEVICE_FAILED;
		adapter = null;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setAdapter(DeviceLink adapter) {
		this.adapter = adapter;
		// Marks the manager ready even if the device is not open; commands then fail inside the
		// adapter with CardReaderNotConnected.
		this.ready = true;
	}


	protected void updateActivity() {
		this.lastActivityNanos = System.nanoTime();
	}

	protected boolean isReaderInactive() {
		// Only the audio jack channel can go idle. With CommunicationAdapter, a reader that is not
		// connected reports UNKNOWN and so never counts as inactive.
		if (getChannelType() != ChannelType.AudioJack) return false;
		long now = System.nanoTime();
		// 170L * 1000 * 1000 * 1000 ns is 170 seconds; the long literal keeps the product from
		// overflowing int.
		boolean inactive = (now - this.lastActivityNanos) > 170L * 1000 * 1000 * 1000;
		return inactive;
	}

	/**
	 * Command listener to handle forwarding callbacks back to the client and updating activity.
	 */
	private class CommandForwarder implements CommandListener {
		/**
		 * Each callback is sent to the client under this code, not the code the adapter passes in.
		 */
		private CommandCode command;
		private CommandListener callback;

		public CommandForwarder(CommandCode command, CommandListener callback) {
			this.command = command;
			this.callback = callback;
		}

		@Override
		public void onSuccess(CommandCode commandCode, byte[] data) {
			// Only successful replies refresh the activity time, and errors do not, so a reader
			// that keeps failing can still count as idle.
			updateActivity();
			if (command.equals(CommandCode.EnableRkiMode)) {
				rkiMode = true;
			}
			callback.onSuccess(command, data);
		}

		@Override
		public void onError(CommandCode commandCode, ErrorCode error, String message, byte[] data) {
			callback.onError(command, error, message, data);
		}

		@Override
		public void onTimeout(CommandCode commandCode, String message) {
			if (command.equals(CommandCode.EnableRkiMode)) {
				rkiMode = false;
			}
			callback.onTimeout(command, message);
		}

		@Override
		public void onProgress(CommandCode commandCode, CardEvent cardEvent, String message) {
			callback.onProgress(command, cardEvent, message);
		}

		@Override
		public void onSendOK(CommandCode commandCode, String message) {
			callback.onSendOK(command, message);
		}

		@Override
		public void onSuspended(CommandCode commandCode) {
			callback.onSuspended(command);
		}

	}

}
