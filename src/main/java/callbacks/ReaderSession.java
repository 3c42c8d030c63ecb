package callbacks;

import java.util.ArrayList;

import models.ResponseFrame;

/**
 * A pairing session: the LED sequence to show the user and how pairing ended.
 */
public interface ReaderSession {

  void start();

  void onPairingCancelled();

  void onPairingSucceeded();

  void onLedSequence(ArrayList<ResponseFrame> frames, PairingConfirmation confirmation);
}
