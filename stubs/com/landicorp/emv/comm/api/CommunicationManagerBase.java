/*
 * Stand-in for the reader vendor's link library (com.landicorp, not served). One manager per
 * channel; every link leads to the one simulated reader (simulator.SimulatedReader), which decodes
 * each frame and computes its answer. Exchanges run on a thread of their own, as the library's do.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;

import java.util.EnumMap;
import java.util.List;

import simulator.SimulatedReader;

public abstract class CommunicationManagerBase {

  public enum DeviceCommunicationChannel { AUDIOJACK, BLUETOOTH, USB_HID, USB_TLV }

  public enum CommunicationMode { MODE_DUPLEX }

  /** Error code of the library for an exchange that was cancelled on request. */
  public static final int CANCEL_EXCHANGE_SUCCESS = 30;

  private static final EnumMap<DeviceCommunicationChannel, CommunicationManagerBase> MANAGERS =
      new EnumMap<>(DeviceCommunicationChannel.class);

  private final DeviceCommunicationChannel channel;
  private volatile boolean connected;
  private volatile SimulatedReader.Exchange pending;

  protected CommunicationManagerBase(DeviceCommunicationChannel channel) {
    this.channel = channel;
  }

  public static String getLibVersion() {
    return "stand-in 1.0";
  }

  public static synchronized CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
    CommunicationManagerBase manager = MANAGERS.get(channel);
    if (manager == null) {
      manager = channel == DeviceCommunicationChannel.AUDIOJACK ? new AudioJackManager()
          : channel == DeviceCommunicationChannel.BLUETOOTH ? new BluetoothManager()
          : new CommunicationManagerBase(channel) {};
      MANAGERS.put(channel, manager);
    }
    return manager;
  }

  public DeviceCommunicationChannel getDeviceCommunicationChannel() {
    return channel;
  }

  public int openDevice(String identifier, CommunicationCallBack callback, CommunicationMode mode) {
    return openDevice(identifier);
  }

  public int openDevice(String identifier, Object params, CommunicationCallBack callback, CommunicationMode mode) {
    return openDevice(identifier);
  }

  /** 0 when the simulated reader answers on this link, -1 when it does not. */
  public int openDevice(String identifier) {
    connected = SimulatedReader.get().accepts(channel.name(), identifier);
    return connected ? 0 : -1;
  }

  public boolean isConnected() {
    return connected;
  }

  public void closeDevice() {
    cancelExchange();
    connected = false;
  }

  public void closeResource() {
    closeDevice();
  }

  public int cancelExchange() {
    SimulatedReader.Exchange exchange = pending;
    if (exchange != null) {
      exchange.cancel();
    }
    return 0;
  }

  /**
   * 0 when the frame went out, -2 when not connected, -3 while another exchange runs. The answer
   * arrives on the callback from the exchange's thread.
   */
  public synchronized int exchangeData(List<Byte> data, int timeoutMs, CommunicationCallBack callback) {
    if (!connected) {
      return -2;
    }
    if (pending != null && !pending.isDone()) {
      return -3;
    }
    byte[] frame = new byte[data.size()];
    for (int i = 0; i < frame.length; i++) {
      frame[i] = data.get(i);
    }
    pending = SimulatedReader.get().exchange(frame, timeoutMs, callback);
    return 0;
  }
}
