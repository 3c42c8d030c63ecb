/*
 * Names the commands the host can send to a reader. The constants carry no codes or fields of
 * their own; CommandTemplates maps each one to its TLV elements.
 */
package types;

/**
 * Commands the host sends to a reader.
 */
public enum CommandCode {
  DisplayControl,
  InternalUseOnly_StartLedSequence,
  InternalUseOnly_RestartLedSequence,
  InternalUseOnly_CancelLedSequence,
  InternalUseOnly_ConfirmLedSequence,
  ConfigureUserInterfaceOptions,
  GenerateBeep,
  ReadCapabilities,
  ReadVersion,
  GetFirmwareVersion,
  SubmitAIDsList,
  SubmitContactlessAIDsList,
  SubmitAIDsWithTLVDataList,
  ClearAIDsList,
  SubmitPublicKey,
  ClearPublicKeys,
  /**
   * Its frame template lists amount, transaction type, currency code and transaction date, in that
   * order. EMVTransactionData and EMVCompleteTransaction are the only other commands with
   * elements.
   */
  EMVStartTransaction,
  EMVTransactionData,
  EMVCompleteTransaction,
  EMVFinalApplicationSelection,
  EMVResumeTransaction,
  EMVTransactionStop,
  ConfigureAmountDOLData,
  ConfigureOnlineDOLData,
  ConfigureResponseDOLData,
  ConfigureContactlessOnlineDOLData,
  ConfigureContactlessResponseDOLData,
  ConfigureContactlessTransaction,
  EnableRkiMode,
  WaitForMagneticCardSwipe,
  StopWaitingForMagneticCardSwipe,
  RetrieveKSN,
  RetrieveLog,
  BatteryInfo,
  EnergySaverModeTime,
  ShutDownModeTime
}
