package models;

import java.util.ArrayList;

/**
 * One step of the LED sequence a reader shows while pairing: a colour and how long it shows.
 * The reader sends a count byte, then per step the colour byte and the duration in tenths of a
 * second.
 */
public class ResponseFrame {

  private final int color;
  private final int durationTenths;

  public ResponseFrame(int color, int durationTenths) {
    this.color = color;
    this.durationTenths = durationTenths;
  }

  public int getColor() {
    return color;
  }

  public int getDurationTenths() {
    return durationTenths;
  }

  public static ArrayList<ResponseFrame> parse(byte[] data) {
    ArrayList<ResponseFrame> frames = new ArrayList<>();
    if (data == null || data.length == 0) {
      return frames;
    }
    int count = data[0] & 0xFF;
    for (int i = 0; i < count && 2 + 2 * i < data.length; i++) {
      frames.add(new ResponseFrame(data[1 + 2 * i] & 0xFF, data[2 + 2 * i] & 0xFF));
    }
    return frames;
  }
}
