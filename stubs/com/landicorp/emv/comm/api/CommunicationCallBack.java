/*
 * Stand-in for the reader vendor's link callback (com.landicorp, not served).
 */
package com.landicorp.emv.comm.api;

public interface CommunicationCallBack {

  void onError(int code, String message);

  void onProgress(byte[] data);

  void onReceive(byte[] data);

  void onSendOK();

  void onTimeout();
}
