/*
 * Stand-in: the test card held to the simulated reader (see SimulatedReader).
 */
package simulator;

import java.util.ArrayList;
import java.util.List;

/**
 * A card the simulated reader reads: PAN, name, expiry (YYMM), service code, the chip
 * applications it offers (none for a magnetic-stripe-only card), and whether the chip declines
 * after the host approved (which makes the terminal ask for a reversal).
 */
public final class TestCard {

  final String pan;
  final String name;
  final String expiry;
  final String serviceCode;
  final List<String[]> applications = new ArrayList<>();
  final boolean declinesAfterHost;

  public TestCard(String pan, String name, String expiry, String serviceCode, boolean declinesAfterHost) {
    this.pan = pan;
    this.name = name;
    this.expiry = expiry;
    this.serviceCode = serviceCode;
    this.declinesAfterHost = declinesAfterHost;
  }

  /** Adds a chip application (AID in hex, label). */
  public TestCard withApplication(String aidHex, String label) {
    applications.add(new String[] {aidHex, label});
    return this;
  }

  public boolean isChip() {
    return !applications.isEmpty();
  }

  /** A magnetic-stripe card. */
  public static TestCard swipe() {
    return new TestCard("4111111111111111", "TEST/CARDHOLDER", "2812", "101", false);
  }

  /** A chip card with one application. */
  public static TestCard chip() {
    return new TestCard("4761739001010119", "TEST/CHIP", "2812", "201", false)
        .withApplication("A0000000031010", "VISA CREDIT");
  }

  /** A chip card with two applications, so the cardholder has to choose. */
  public static TestCard chipTwoApplications() {
    return chip().withApplication("A0000000032010", "VISA ELECTRON");
  }

  /** A chip card whose chip declines after the host approved. */
  public static TestCard chipDecliningAfterHost() {
    return new TestCard("4761739001010119", "TEST/CHIP", "2812", "201", true)
        .withApplication("A0000000031010", "VISA CREDIT");
  }

  /** The card named by the system property sim.card (chip2, chip, decline, swipe); none without it. */
  static TestCard fromSetting() {
    switch (System.getProperty("sim.card", "none")) {
      case "chip2":
        return chipTwoApplications();
      case "chip":
        return chip();
      case "decline":
        return chipDecliningAfterHost();
      case "swipe":
        return swipe();
      default:
        return null;
    }
  }
}
