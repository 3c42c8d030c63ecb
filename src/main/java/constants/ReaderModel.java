package constants;

/**
 * The reader models the device managers drive.
 */
public enum ReaderModel {
  MOBY3000, MOBY5500, MOBY6500, MOBY8500, RP350x, RP450c, RP45BT, RP45USB, RP750x, G4x
}
