package w6;

/**
 * Device details of a tsys TransactionResult (field type only).
 */
public class DeviceInfo {
}
