/*
 * Holds a reader's name, eight version or identity strings and two feature lists. They are filled
 * only through ReaderInfoBuilder, since the constructor is private. The builder takes the name up
 * front, each other field is set by a chained setter, and build returns the instance it filled.
 */
package model;

import java.util.List;

/**
 * Version record of a reader (name, firmware, bootloader, hardware, kernel, configuration, features).
 */
public class ReaderInfo {

  private String name;
  private String firmwareVersion;
  private String bootloaderVersion;
  private String hardwareVersion;
  private String kernelVersion;
  private String configVersion;
  private String extendedVersion;
  private String hardwareModelNumber;
  private String batchNumber;
  private List<String> enabledFeatures;
  private List<String> pinEnabledFeatures;

  private ReaderInfo() {}

  public static class ReaderInfoBuilder {
    private final ReaderInfo info = new ReaderInfo();

    /**
     * The name is the only value the builder asks for at construction; it is not checked, so null
     * leaves the name null.
     */
    public ReaderInfoBuilder(String name) {
      info.name = name;
    }

    public ReaderInfoBuilder firmwareVersion(String value) {
      info.firmwareVersion = value;
      return this;
    }

    public ReaderInfoBuilder bootloaderVersion(String value) {
      info.bootloaderVersion = value;
      return this;
    }

    public ReaderInfoBuilder hardwareVersion(String value) {
      info.hardwareVersion = value;
      return this;
    }

    public ReaderInfoBuilder kernelVersion(String value) {
      info.kernelVersion = value;
      return this;
    }

    public ReaderInfoBuilder configVersion(String value) {
      info.configVersion = value;
      return this;
    }

    public ReaderInfoBuilder extendedVersion(String value) {
      info.extendedVersion = value;
      return this;
    }

    public ReaderInfoBuilder hardwareModelNumber(String value) {
      info.hardwareModelNumber = value;
      return this;
    }

    public ReaderInfoBuilder batchNumber(String value) {
      info.batchNumber = value;
      return this;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show in the built
     * ReaderInfo.
     */
    public ReaderInfoBuilder enabledFeatures(List<String> value) {
      info.enabledFeatures = value;
      return this;
    }

    public ReaderInfoBuilder pinEnabledFeatures(List<String> value) {
      info.pinEnabledFeatures = value;
      return this;
    }

    /**
     * Returns the same instance on every call, so setters called afterwards change what was
     * already returned.
     */
    public ReaderInfo build() {
      return info;
    }
  }
}
