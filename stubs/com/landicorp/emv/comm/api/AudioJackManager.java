/*
 * Stand-in for the reader vendor's audio-jack link (com.landicorp, not served).
 */
package com.landicorp.emv.comm.api;

public class AudioJackManager extends CommunicationManagerBase {

  AudioJackManager() {
    super(DeviceCommunicationChannel.AUDIOJACK);
  }

  public void closeAudioResource() {
    closeDevice();
  }
}
