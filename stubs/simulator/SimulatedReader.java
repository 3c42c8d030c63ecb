/*
 * Stand-in for a card-reader device (the readers are hardware that can't be had): one simulated
 * reader behind the vendor link stand-ins (com.landicorp.*, com.bbpos.*). It decodes each command
 * frame, keeps what it was configured with (DOL lists, AIDs) and answers with frames computed from
 * the request and the test card held to it, with the progress events a reader reports.
 */
package simulator;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import types.DataFormat;
import types.DataKey;
import util.HexUtils;

public final class SimulatedReader {

  private static final SimulatedReader INSTANCE = new SimulatedReader();

  private static final String SW_OK = "9000";
  private static final String SW_WRONG_LENGTH = "6700";
  private static final String SW_BAD_DATA = "6A80";
  private static final String SW_UNKNOWN_INS = "6D00";
  private static final String SW_NO_APPLICATION = "6F00";
  private static final String FIRMWARE = "1.04.02";
  private static final String SERIAL = "SIM0003000";
  /** Tag under which the encrypted track follows the KSN in a magnetic-stripe reply. */
  private static final String ENCRYPTED_TRACK_TAG = "DFEE23";

  private TestCard card = TestCard.fromSetting();
  private final Map<Integer, List<DataKey>> dols = new HashMap<>();
  private String aidListHex = "";
  private int ksnCounter;
  private int transactionCounter;
  // card session
  private Map<String, String> startData = new HashMap<>();
  private String selectedAid;
  private String cryptogramInfo = "80";
  private String responseCode = "";

  private SimulatedReader() {}

  public static SimulatedReader get() {
    return INSTANCE;
  }

  /** Holds a card to the reader (null takes it away); a reader waiting for a card reads it. */
  public synchronized void present(TestCard card) {
    this.card = card;
    notifyAll();
  }

  /** Any named device answers; the reader has no list of its own. */
  public boolean accepts(String channel, String identifier) {
    return identifier != null;
  }

  public Exchange exchange(byte[] frame, int timeoutMs, CommunicationCallBack callback) {
    Exchange exchange = new Exchange(frame, timeoutMs, callback);
    Thread thread = new Thread(exchange, "simulated-reader");
    thread.setDaemon(true);
    thread.start();
    return exchange;
  }

  /** One frame sent and its answer. */
  public final class Exchange implements Runnable {
    private final byte[] frame;
    private final long deadline;
    private final CommunicationCallBack callback;
    private volatile boolean cancelled;
    private volatile boolean done;
    private boolean timedOut;

    Exchange(byte[] frame, int timeoutMs, CommunicationCallBack callback) {
      this.frame = frame;
      this.deadline = System.currentTimeMillis() + (timeoutMs > 0 ? timeoutMs : 60000);
      this.callback = callback;
    }

    public boolean isDone() {
      return done;
    }

    public void cancel() {
      cancelled = true;
      done = true;
      synchronized (SimulatedReader.this) {
        SimulatedReader.this.notifyAll();
      }
    }

    void progress(String code) {
      if (!cancelled) {
        callback.onProgress(HexUtils.toBytes(code));
      }
    }

    @Override
    public void run() {
      callback.onSendOK();
      byte[] reply = respond(frame, this);
      done = true;
      if (cancelled) {
        callback.onError(CommunicationManagerBase.CANCEL_EXCHANGE_SUCCESS, "exchange cancelled");
      } else if (timedOut || reply == null) {
        callback.onTimeout();
      } else {
        callback.onReceive(reply);
      }
    }
  }

  // ------------------------------------------------------------------ frames

  synchronized byte[] respond(byte[] frame, Exchange exchange) {
    String hex = HexUtils.toHex(frame);
    if (hex.startsWith("FFFFFFFF")) {
      return ledFrame(frame);
    }
    if (frame.length < 5) {
      return status(SW_WRONG_LENGTH);
    }
    int cla = frame[0] & 0xFF;
    int ins = frame[1] & 0xFF;
    int p1 = frame[2] & 0xFF;
    int p2 = frame[3] & 0xFF;
    if (cla == 0xF6) {
      return status(SW_OK);
    }
    int lcSize = ins == 0x81 ? 2 : 1;
    if (frame.length < 4 + lcSize) {
      return status(SW_WRONG_LENGTH);
    }
    int lc = lcSize == 2 ? ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF) : frame[4] & 0xFF;
    int expected = 4 + lcSize + lc;
    if (frame.length != expected && frame.length != expected + 1) {
      return status(SW_WRONG_LENGTH);
    }
    byte[] data = new byte[lc];
    System.arraycopy(frame, 4 + lcSize, data, 0, lc);
    switch (ins) {
      case 0x81:
        return emvCommand(p1, p2, data, exchange);
      case 0x88:
        if (p1 == 0x08) {
          String json = "{\"0\":{\"name\":\"" + HexUtils.toHex(FIRMWARE.getBytes(StandardCharsets.US_ASCII)) + "\"}}";
          return reply(json.getBytes(StandardCharsets.US_ASCII), SW_OK);
        }
        if (p1 == 0x00) {
          endSession();
        }
        return status(SW_OK);
      case 0x00:
        if (p1 == 0x02) {
          // capabilities: 13 bytes of capability flags, then the serial number
          byte[] flags = HexUtils.toBytes("0100E0F8C80101000000000000");
          return reply(concat(flags, SERIAL.getBytes(StandardCharsets.US_ASCII)), SW_OK);
        }
        return status(SW_OK);
      case 0x03:
      case 0x04:
      case 0x0A:
      case 0x84:
        return status(SW_OK);
      default:
        return status(SW_UNKNOWN_INS);
    }
  }

  private byte[] emvCommand(int command, int p2, byte[] data, Exchange exchange) {
    switch (command) {
      case 0x00:
        aidListHex = HexUtils.toHex(data);
        return status(SW_OK);
      case 0x07:
        List<DataKey> dol = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
          int tagEnd = tagEnd(data, i);
          DataKey key = DataKey.fromTag(HexUtils.toHex(java.util.Arrays.copyOfRange(data, i, tagEnd)));
          if (key == null || tagEnd >= data.length) {
            return status(SW_BAD_DATA);
          }
          dol.add(key);
          i = tagEnd + 1;
        }
        dols.put(p2, dol);
        return status(SW_OK);
      case 0x10:
        return startTransaction(data, exchange);
      case 0x12:
        return selectApplication(HexUtils.toHex(data));
      case 0x13:
        exchange.progress("C0E5");
        transactionCounter++;
        cryptogramInfo = "80";
        return reply(dolValues(0x01, dols.get(0x01)), SW_OK);
      case 0x15:
        return completeTransaction(data, exchange);
      case 0x01:
      case 0x16:
      case 0x17:
        endSession();
        return status(SW_OK);
      case 0x02:
      case 0x04:
      case 0x06:
        return status(SW_OK);
      default:
        return status(SW_UNKNOWN_INS);
    }
  }

  private byte[] startTransaction(byte[] data, Exchange exchange) {
    startData = parseTlv(data);
    selectedAid = null;
    exchange.progress("C0B7");
    TestCard presented = waitForCard(exchange);
    if (presented == null) {
      return null;
    }
    if (!presented.isChip()) {
      return reply(magneticStripe(presented), SW_OK);
    }
    exchange.progress("C000");
    List<String[]> supported = new ArrayList<>();
    for (String[] application : presented.applications) {
      if (aidListHex.isEmpty() || aidListHex.contains(application[0])) {
        supported.add(application);
      }
    }
    if (supported.isEmpty()) {
      exchange.progress("C0EF");
      return status(SW_NO_APPLICATION);
    }
    if (supported.size() > 1) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(0x01);
      out.write(supported.size());
      for (int i = 0; i < supported.size(); i++) {
        byte[] aid = HexUtils.toBytes(supported.get(i)[0]);
        byte[] label = supported.get(i)[1].getBytes(StandardCharsets.US_ASCII);
        out.write(aid.length);
        out.write(aid, 0, aid.length);
        out.write(label.length);
        out.write(label, 0, label.length);
        out.write(i + 1);
      }
      return reply(out.toByteArray(), SW_OK);
    }
    selectedAid = supported.get(0)[0];
    return reply(dolValues(0x00, dols.get(0x00)), SW_OK);
  }

  private byte[] selectApplication(String aidHex) {
    if (card == null) {
      return status(SW_BAD_DATA);
    }
    for (String[] application : card.applications) {
      if (application[0].equalsIgnoreCase(aidHex)) {
        selectedAid = application[0];
        return reply(dolValues(0x00, dols.get(0x00)), SW_OK);
      }
    }
    return status(SW_BAD_DATA);
  }

  /** The chip approves (TC) only when the host approved online with code "00"; else it declines (AAC). */
  private byte[] completeTransaction(byte[] data, Exchange exchange) {
    Map<String, String> tlv = parseTlv(data);
    responseCode = tlv.containsKey(DataKey.AuthorizationResponseCode.getTag())
        ? new String(HexUtils.toBytes(tlv.get(DataKey.AuthorizationResponseCode.getTag())), StandardCharsets.US_ASCII)
        : "";
    boolean hostApproved = "01".equals(tlv.get(DataKey.ResultofOnlineProcess.getTag())) && "00".equals(responseCode);
    boolean approved = hostApproved && card != null && !card.declinesAfterHost;
    cryptogramInfo = approved ? "40" : "00";
    exchange.progress(approved ? "C0D0" : "C0E6");
    return reply(dolValues(0x00, dols.get(0x02)), SW_OK);
  }

  private void endSession() {
    startData = new HashMap<>();
    selectedAid = null;
    responseCode = "";
  }

  private TestCard waitForCard(Exchange exchange) {
    while (card == null && !exchange.cancelled) {
      long left = exchange.deadline - System.currentTimeMillis();
      if (left <= 0) {
        exchange.timedOut = true;
        return null;
      }
      try {
        wait(left);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
    return exchange.cancelled ? null : card;
  }

  // ------------------------------------------------------------------ card data

  /** The values of a DOL list in its order, after the reply type byte. */
  private byte[] dolValues(int type, List<DataKey> dol) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(type);
    if (dol != null) {
      for (DataKey key : dol) {
        byte[] value = value(key);
        if (key.isProprietary() || (key.isVariableLength() && key.getFormat() == DataFormat.BINARY)) {
          out.write(value.length >> 8);
          out.write(value.length);
          out.write(value, 0, value.length);
        } else {
          byte[] fixed = new byte[key.getMaxLength()];
          java.util.Arrays.fill(fixed, key.getFormat() == DataFormat.BINARY ? (byte) 0 : (byte) 0x20);
          System.arraycopy(value, 0, fixed, 0, Math.min(value.length, fixed.length));
          out.write(fixed, 0, fixed.length);
        }
      }
    }
    return out.toByteArray();
  }

  private byte[] value(DataKey key) {
    TestCard c = card;
    switch (key) {
      case PAN:
        return HexUtils.toBytes(padF(c.pan));
      case CardExpDate:
        return HexUtils.toBytes(c.expiry + "31");
      case CardHolderName:
        return c.name.getBytes(StandardCharsets.US_ASCII);
      case PANSequenceNumber:
        return HexUtils.toBytes("01");
      case ServiceCode:
        return HexUtils.toBytes("0" + c.serviceCode);
      case Track2EquivalentData:
        return HexUtils.toBytes(padF(c.pan + "D" + c.expiry + c.serviceCode + "0000000000"));
      case ApplicationIdentifier:
        return HexUtils.toBytes(selectedAid != null ? selectedAid : "");
      case AmountAuthorized:
        return HexUtils.toBytes(startData.getOrDefault(key.getTag(), "000000000000"));
      case TransactionCurrencyCode:
        return HexUtils.toBytes(startData.getOrDefault(key.getTag(), "0840"));
      case TransactionType:
        return HexUtils.toBytes(startData.getOrDefault(key.getTag(), "00"));
      case TransactionDate:
        return HexUtils.toBytes(startData.getOrDefault(key.getTag(), "000000"));
      case ApplicationCryptogram:
        // The cryptogram is the first 8 bytes of a SHA-256 over the cryptogram type, amount, PAN,
        // counter and response code. An EMV chip instead computes a MAC under a key held on the
        // card.
        return java.util.Arrays.copyOf(digest(cryptogramInfo + startData.get(DataKey.AmountAuthorized.getTag())
            + c.pan + transactionCounter + responseCode), 8);
      case CryptogramInformationData:
        return HexUtils.toBytes(cryptogramInfo);
      case TerminalVerificationResults:
        return new byte[5];
      case CVMResults:
        return HexUtils.toBytes("1E0300");
      case ApplicationTransactionCounter:
        return HexUtils.toBytes(String.format("%04X", transactionCounter & 0xFFFF));
      case UnpredictableNumber:
        // A real terminal must draw an unpredictable number that cannot be foreseen. Here it is
        // derived from the transaction counter and the PAN, so the same counter and card always
        // give the same 4 bytes.
        return java.util.Arrays.copyOf(digest("UN" + transactionCounter + c.pan), 4);
      case AuthorizationResponseCode:
        return responseCode.getBytes(StandardCharsets.US_ASCII);
      default:
        return new byte[0];
    }
  }

  /**
   * Magnetic-stripe reply: type 02, then track blocks (track number, status, big-endian length,
   * track text). The KSN section (KSN length, KSN text, tag, BER length, encrypted track) is read
   * from offset 3 of the reply, which falls inside the first block, so that block is a "no data"
   * track 3 whose status word's second byte is the KSN length and whose data carries the rest of
   * the section.
   */
  private byte[] magneticStripe(TestCard c) {
    String track1 = "%B" + c.pan + "^" + c.name + "^" + c.expiry + c.serviceCode + "0000000000?";
    String track2 = ";" + c.pan + "=" + c.expiry + c.serviceCode + "0000000000?";
    String ksn = String.format("FFFF9876543210E%05d", ++ksnCounter % 100000);
    byte[] encrypted = encrypt(track2.getBytes(StandardCharsets.US_ASCII), ksn);
    ByteArrayOutputStream rest = new ByteArrayOutputStream();
    byte[] ksnBytes = ksn.getBytes(StandardCharsets.US_ASCII);
    rest.write(ksnBytes, 0, ksnBytes.length);
    byte[] tag = HexUtils.toBytes(ENCRYPTED_TRACK_TAG);
    rest.write(tag, 0, tag.length);
    if (encrypted.length > 0x7F) {
      rest.write(0x81);
    }
    rest.write(encrypted.length);
    rest.write(encrypted, 0, encrypted.length);
    byte[] section = rest.toByteArray();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x02);
    out.write(0x03);
    out.write(0x01);
    out.write(2 + ksnBytes.length);
    out.write(section.length >> 8);
    out.write(section.length);
    out.write(section, 0, section.length);
    track(out, 1, track1);
    track(out, 2, track2);
    return out.toByteArray();
  }

  private static void track(ByteArrayOutputStream out, int number, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
    out.write(number);
    out.write(0);
    out.write(0);
    out.write(bytes.length >> 8);
    out.write(bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  /** What the G4x swiper library decodes from a swipe of the card, keyed as it reports. */
  public synchronized HashMap<String, String> swipe() {
    TestCard c = card;
    String track2 = ";" + c.pan + "=" + c.expiry + c.serviceCode + "0000000000?";
    String ksn = String.format("FFFF9876543210E%05d", ++ksnCounter % 100000);
    HashMap<String, String> result = new LinkedHashMap<>();
    result.put("formatID", "38");
    result.put("ksn", ksn);
    result.put("encTrack", HexUtils.toHex(encrypt(track2.getBytes(StandardCharsets.US_ASCII), ksn)));
    result.put("partialTrack", c.pan.substring(0, 6) + "=" + c.expiry);
    result.put("maskedPAN", c.pan.substring(0, 6) + "XXXXXX" + c.pan.substring(c.pan.length() - 4));
    result.put("expiryDate", c.expiry);
    result.put("cardholderName", c.name);
    result.put("track1Status", "0");
    result.put("track2Status", "0");
    return result;
  }

  /** Blocks until a card is held to the reader or the wait is given up. */
  public synchronized boolean awaitCard(long timeoutMs, java.util.function.BooleanSupplier givenUp) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (card == null && !givenUp.getAsBoolean()) {
      long left = Math.min(200, deadline - System.currentTimeMillis());
      if (left <= 0) {
        return false;
      }
      try {
        wait(left);
      } catch (InterruptedException e) {
        return false;
      }
    }
    return card != null && !givenUp.getAsBoolean();
  }

  /** The test card currently held to the reader, or null. */
  public synchronized TestCard card() {
    return card;
  }

  /** Raw LED frames for pairing: start gives a colour sequence, confirm echoes the frame. */
  private byte[] ledFrame(byte[] frame) {
    if (frame.length > 4 && frame[4] == 0x01) {
      byte[] digest = digest("LED" + System.nanoTime());
      return new byte[] {3, (byte) (digest[0] & 3), 5, (byte) (digest[1] & 3), 5, (byte) (digest[2] & 3), 5};
    }
    return frame;
  }

  // ------------------------------------------------------------------ helpers

  private static Map<String, String> parseTlv(byte[] data) {
    Map<String, String> out = new HashMap<>();
    int i = 0;
    while (i < data.length) {
      int tagEnd = tagEnd(data, i);
      if (tagEnd >= data.length) {
        break;
      }
      String tag = HexUtils.toHex(java.util.Arrays.copyOfRange(data, i, tagEnd));
      int len = data[tagEnd] & 0xFF;
      int start = tagEnd + 1;
      int end = Math.min(data.length, start + len);
      out.put(tag, HexUtils.toHex(java.util.Arrays.copyOfRange(data, start, end)));
      i = end;
    }
    return out;
  }

  /** End of a BER tag starting at i: a first byte with all low five bits set continues while bit 8 is set. */
  private static int tagEnd(byte[] data, int i) {
    int end = i + 1;
    if ((data[i] & 0x1F) == 0x1F) {
      while (end < data.length && (data[end] & 0x80) != 0) {
        end++;
      }
      end++;
    }
    return end;
  }

  /** The clear track of an encrypted track (hex) and its KSN, as the host decrypts it. */
  public static String decryptTrack(String encryptedHex, String ksn) {
    byte[] encrypted = HexUtils.toBytes(encryptedHex);
    return encrypted == null || ksn == null ? null : new String(encrypt(encrypted, ksn), StandardCharsets.US_ASCII);
  }

  private static String padF(String digits) {
    return digits.length() % 2 == 0 ? digits : digits + "F";
  }

  /**
   * XORs each byte with the SHA-256 of the KSN text, repeating the 32-byte key, so the same call
   * also decrypts (decryptTrack relies on this). A reader that reports a KSN uses DUKPT, which
   * derives a per-transaction key from the KSN and encrypts with a block cipher.
   */
  private static byte[] encrypt(byte[] clear, String ksn) {
    byte[] key = digest(ksn);
    byte[] out = new byte[clear.length];
    for (int i = 0; i < clear.length; i++) {
      out[i] = (byte) (clear[i] ^ key[i % key.length]);
    }
    return out;
  }

  private static byte[] digest(String text) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] status(String sw) {
    return HexUtils.toBytes(sw);
  }

  private static byte[] reply(byte[] payload, String sw) {
    return concat(payload, HexUtils.toBytes(sw));
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] out = new byte[a.length + b.length];
    System.arraycopy(a, 0, out, 0, a.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }
}
