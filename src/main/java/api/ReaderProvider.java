package api;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;

import callbacks.ReaderListener;
import callbacks.ResponseCallback;
import constants.ReaderModel;
import models.Aid;
import types.DataKey;

/**
 * What a terminal controller asks of a reader manager, whatever reader family it drives.
 */
public interface ReaderProvider {

  boolean initialize(Context context, ReaderListener listener);

  boolean release();

  ReaderModel getReaderModel();

  ReaderInfo getReaderInfo();

  TerminalOps getTerminalOps();

  void readFirmwareVersion(ResponseCallback callback);

  void submitAidsList(Set<Aid> aids, ResponseCallback callback);

  void configureAmountDolData(List<DataKey> dol, ResponseCallback callback);

  void configureOnlineDolData(List<DataKey> dol, ResponseCallback callback);

  void configureResponseDolData(List<DataKey> dol, ResponseCallback callback);

  /** Sends the EMV command named by parameters' Command key with the values it carries. */
  void sendEmvCommand(Map<DataKey, Object> parameters, ResponseCallback callback);

  /** Ends the reader's card session. */
  void stopTransaction(ResponseCallback callback);

  /** Drops the exchange in progress. */
  void cancelOperation();

  void waitForCardSwipe(ResponseCallback callback);

  void stopWaitingForSwipe();
}
