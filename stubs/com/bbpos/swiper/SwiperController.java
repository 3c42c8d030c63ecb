/*
 * Stand-in for the G4x swiper library (com.bbpos, not served). The swiper is the simulated reader
 * (simulator.SimulatedReader): a swipe decodes the test card held to it. Every answer arrives on
 * a thread of the library's own, as the library's do.
 */
package com.bbpos.swiper;

import android.content.Context;

import java.util.HashMap;

import simulator.SimulatedReader;

/**
 * Answers every call on a fresh daemon thread: startSwiper waits on SimulatedReader for a card
 * until the swipe timeout (no limit when it is zero or negative) or until stopSwiper sets
 * stopRequested and wakes the reader's monitor, then reports an interrupt, a timeout, or the
 * reader's decoded map.
 */
public final class SwiperController {

  public enum SwiperControllerState { STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING }

  public enum DecodeResult {
    DECODE_SUCCESS, DECODE_SWIPE_FAIL, DECODE_TAP_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR,
    DECODE_CARD_NOT_SUPPORTED, DECODE_UNKNOWN_ERROR
  }

  public interface SwiperStateChangedListener {
    void onWaitingForDevice();

    void onDevicePlugged();

    void onSwiperHere(boolean here);

    void onDeviceUnplugged();

    void onTimeout();

    void onError(String message);

    void onNoDeviceDetected();

    void onWaitingForCardSwipe();

    void onCardSwipeDetected();

    void onDecodeCompleted(HashMap<String, String> decodeResult);

    void onDecodeError(DecodeResult result);

    void onInterrupted();

    void onGetKsnCompleted(String ksn);
  }

  private static SwiperController instance;

  private final SwiperStateChangedListener listener;
  private volatile SwiperControllerState state = SwiperControllerState.STATE_IDLE;
  private volatile boolean stopRequested;
  private double swipeTimeoutSeconds = -1;

  private SwiperController(SwiperStateChangedListener listener) {
    this.listener = listener;
  }

  public static String getSwiperAPIVersion() {
    return "stand-in 1.0";
  }

  public static void createInstance(Context context, SwiperStateChangedListener listener) {
    instance = new SwiperController(listener);
  }

  public static SwiperController getInstance() {
    return instance;
  }

  /** Format ID, encrypted track and partial track in one field, as the gateway takes them. */
  public static String packEncTrackData(String formatId, String encTrack, String partialTrack) {
    return formatId + encTrack + partialTrack;
  }

  public SwiperControllerState getSwiperControllerState() {
    return state;
  }

  public void isSwiperHere() {
    run(() -> listener.onSwiperHere(true));
  }

  public void startSwiper() {
    stopRequested = false;
    state = SwiperControllerState.STATE_RECORDING;
    run(() -> {
      listener.onWaitingForCardSwipe();
      long timeoutMs = swipeTimeoutSeconds > 0 ? (long) (swipeTimeoutSeconds * 1000) : Long.MAX_VALUE / 2;
      boolean read = SimulatedReader.get().awaitCard(timeoutMs, () -> stopRequested);
      if (stopRequested) {
        state = SwiperControllerState.STATE_IDLE;
        listener.onInterrupted();
      } else if (!read) {
        state = SwiperControllerState.STATE_IDLE;
        listener.onTimeout();
      } else {
        listener.onCardSwipeDetected();
        state = SwiperControllerState.STATE_DECODING;
        HashMap<String, String> result = SimulatedReader.get().swipe();
        state = SwiperControllerState.STATE_IDLE;
        listener.onDecodeCompleted(result);
      }
    });
  }

  public void stopSwiper() {
    stopRequested = true;
    synchronized (SimulatedReader.get()) {
      SimulatedReader.get().notifyAll();
    }
  }

  public void deleteSwiper() {
    stopSwiper();
    instance = null;
  }

  public void setDetectDeviceChange(boolean detect) {}

  public void setFskRequired(boolean required) {}

  public void setSwipeTimeout(double seconds) {
    this.swipeTimeoutSeconds = seconds;
  }

  public void setChargeUpTime(double seconds) {}

  public void setKsnChargeUpTime(double seconds) {}

  public String getSwiperFirmwareVersion() {
    return "G4X 3.20";
  }

  private static void run(Runnable task) {
    Thread thread = new Thread(task, "swiper");
    thread.setDaemon(true);
    thread.start();
  }
}
