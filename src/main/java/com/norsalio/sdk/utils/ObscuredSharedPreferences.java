/*
 * Wraps another SharedPreferences so that every key and value is kept there only as encrypted
 * strings, using the EncryptionManager singleton and the application context. Writes go through
 * the inner Editor, which encrypts the key and the value's text and puts a type letter in front of
 * the encrypted value. Reads encrypt the requested key, look it up in the delegate, check the type
 * letter, then decrypt and parse the rest. Lookups only find an entry if encrypting the same key
 * yields the same text each time. getAll decodes every entry the same way, and if an
 * IllegalArgumentException escapes it wipes the whole underlying store.
 */
package com.norsalio.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ObscuredSharedPreferences implements SharedPreferences {

  /**
   * Underlying store that maps encrypted keys to a type letter followed by the encrypted value
   * text.
   */
  protected SharedPreferences mDelegate;
  /**
   * Application context passed to every encrypt and decrypt call.
   */
  protected Context mContext;

  /**
   * Set by getAll just before each decrypt to mark whether a key or which value type is being
   * decrypted; it is instance state shared by every call on this object.
   */
  private DecryptionType mDecryptionType;

  private enum DecryptionType {
    Key,
    Boolean,
    Float,
    Integer,
    Long,
    String,
    Unknown
  }

  /**
   * Stages encrypted writes in the delegate's own editor, so nothing reaches the store until apply
   * or commit runs.
   */
  public class Editor implements SharedPreferences.Editor {
    protected SharedPreferences.Editor delegate;
    private EncryptionManager mEncryptionManager;

    public Editor() {
      // Each Editor opens a separate delegate editor, so changes made through two editors are
      // separate batches.
      delegate = mDelegate.edit();
      this.mEncryptionManager = EncryptionManager.getInstance();
    }

    @SuppressLint("NewApi")
    @Override
    public void apply() {
      // Writes the staged changes in the background, as the platform apply does, with no result.
      delegate.apply();
    }

    @Override
    public Editor clear() {
      delegate.clear();
      return this;
    }

    @Override
    public boolean commit() {
      // Writes synchronously and returns the delegate's success flag.
      return delegate.commit();
    }

    @Override
    public Editor putBoolean(String key, boolean value) {
      // For example, putBoolean("k", true) stores encrypt("k") mapped to "b" + encrypt("true").
      delegate.putString(encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, key), "b"
              + encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, Boolean.toString(value)));
      return this;
    }

    @Override
    public Editor putFloat(String key, float value) {
      try {
        // Float.toString(1.5f) gives "1.5", so the stored value is "f" + encrypt("1.5"); the catch
        // branch stores the text for 0.0 instead.
        delegate.putString(encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, key), "f"
                + encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, Float.toString(value)));
      } catch (NumberFormatException e) {
        delegate.putString(encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, key), "f"
                + encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, Float.toString(0.0F)));
      }
      return this;
    }

    @Override
    public Editor putInt(String key, int value) {
      try {
        // Stored as "i" plus the encrypted decimal text, so getInt and getAll can tell it from a
        // long.
        delegate.putString(encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, key), "i"
                + encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, Integer.toString(value)));
      } catch (NumberFormatException e) {
        delegate.putString(encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, key), "i"
                + encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, Integer.toString(0)));
      }
      return this;
    }

    @Override
    public Editor putLong(String key, long value) {
      try {
        // Stored as "l" plus the encrypted decimal text of the long.
        delegate.putString(encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, key), "l"
                + encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, Long.toString(value)));
      } catch (NumberFormatException e) {
        delegate.putString(encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, key), "l"
                + encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, Long.toString(0L)));
      }
      return this;
    }

    @Override
    public Editor putString(String key, String value) {
      // The string is encrypted as given, with "s" in front.
      delegate.putString(encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, key), "s"
              + encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, value));
      return this;
    }

    @Override
    public Editor putStringSet(String key, Set<String> strings) {
      return null;
    }

    @Override
    public Editor remove(String s) {
      // The name is encrypted first so it matches the key that the put methods wrote.
      delegate.remove(encryptWithPreferences(ObscuredSharedPreferences.this, mContext, mEncryptionManager, s));
      return this;
    }
  }

  public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
    this.mDelegate = delegate;
    // Keeping the application context avoids holding on to a shorter-lived context passed by the
    // caller.
    this.mContext = context.getApplicationContext();
  }

  @Override
  public boolean contains(String s) {
    // True for a value stored under any type letter, since only the encrypted key is checked.
    return mDelegate.contains(encrypt(mContext, EncryptionManager.getInstance(), s));
  }

  @Override
  public Editor edit() {
    return new Editor();
  }

  // Stored values carry a one-letter type prefix ('b', 'f', 'i', 'l', 's') before the encrypted text.
  @Override
  public Map<String, ?> getAll() {
    // Raw map from the delegate, still holding encrypted keys and prefixed encrypted values.
    Map<String, ?> original = mDelegate.getAll();
    EncryptionManager encryptionManager = EncryptionManager.getInstance();
    Map<String, Object> clear = new HashMap<>(original.size());
    try {
      for (Map.Entry<String, ?> entries : original.entrySet()) {
        // Every stored value must be a String, as the put methods write; the cast relies on that.
        String curString = (String) entries.getValue();
        String key = entries.getKey();
        // Drops the one-letter type prefix, leaving only the encrypted value text.
        String sub = curString.substring(1);
        // Entries whose first letter matches none of the five branches are left out of the result;
        // in each branch the value is decrypted before the key.
        if (curString.charAt(0) == 'b') {
          mDecryptionType = DecryptionType.Boolean;
          String decryptedValue = decrypt(mContext, encryptionManager, sub);
          Boolean value = Boolean.parseBoolean(decryptedValue);
          mDecryptionType = DecryptionType.Key;
          String decryptedKey = decrypt(mContext, encryptionManager, key);

          clear.put(decryptedKey, value);
        } else if (curString.charAt(0) == 'f') {
          // Stays 0.0 when the decrypted text is not a valid float, so a bad value still yields an
          // entry.
          Float value = 0.0f;
          try {
            mDecryptionType = DecryptionType.Float;
            String decryptedValue = decrypt(mContext, encryptionManager, sub);
            value = Float.parseFloat(decryptedValue);
          } catch (NumberFormatException e) {
          }
          mDecryptionType = DecryptionType.Key;
          String decryptedKey = decrypt(mContext, encryptionManager, key);

          clear.put(decryptedKey, value);
        } else if (curString.charAt(0) == 'i') {
          // Stays 0 when the decrypted text is not a valid int.
          Integer value = 0;
          try {
            mDecryptionType = DecryptionType.Integer;
            String decryptedValue = decrypt(mContext, encryptionManager, sub);
            value = Integer.parseInt(decryptedValue);
          } catch (NumberFormatException e) {
          }
          mDecryptionType = DecryptionType.Key;
          String decryptedKey = decrypt(mContext, encryptionManager, key);

          clear.put(decryptedKey, value);
        } else if (curString.charAt(0) == 'l') {
          // Stays 0 when the decrypted text is not a valid long.
          Long value = 0L;
          try {
            mDecryptionType = DecryptionType.Long;
            String decryptedValue = decrypt(mContext, encryptionManager, sub);
            value = Long.parseLong(decryptedValue);
          } catch (NumberFormatException e) {
          }
          mDecryptionType = DecryptionType.Key;
          String decryptedKey = decrypt(mContext, encryptionManager, key);

          clear.put(decryptedKey, value);
        } else if (curString.charAt(0) == 's') {
          mDecryptionType = DecryptionType.String;
          String value = decrypt(mContext, encryptionManager, sub);
          mDecryptionType = DecryptionType.Key;
          String decryptedKey = decrypt(mContext, encryptionManager, key);

          clear.put(decryptedKey, value);
        }
      }
    } catch (IllegalArgumentException e) {
      // Any IllegalArgumentException escaping the loop, for example from a decrypt call, ends the
      // whole read here.
      Log.d("CRASH", e.getLocalizedMessage());
      // Clears every stored entry, not just the one that failed, and entries already decoded are
      // dropped as well.
      mDelegate.edit().clear().apply();
      return new HashMap<>();
    }
    return clear;
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    EncryptionManager encryptionManager = EncryptionManager.getInstance();
    String encryptedKey = encrypt(mContext, encryptionManager, key);
    final String v = mDelegate.getString(encryptedKey, null);
    // A value stored under another type letter gives defaultValue rather than being converted; for
    // example, a key written with putInt returns defaultValue here.
    return v != null && v.charAt(0) == 'b' ? Boolean.parseBoolean(decrypt(mContext, encryptionManager, v.substring(1))) : defaultValue;
  }

  @Override
  public float getFloat(String key, float defaultValue) {
    EncryptionManager encryptionManager = EncryptionManager.getInstance();
    String encryptedKey = encrypt(mContext, encryptionManager, key);
    final String v = mDelegate.getString(encryptedKey, null);
    if (v != null && v.charAt(0) == 'f') {
      try {
        String decrypt = decrypt(mContext, encryptionManager, v.substring(1));
        // Text that does not parse as a float also falls back to defaultValue.
        return Float.parseFloat(decrypt);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  @Override
  public int getInt(String key, int defaultValue) {
    EncryptionManager encryptionManager = EncryptionManager.getInstance();
    String encryptedKey = encrypt(mContext, encryptionManager, key);
    final String v = mDelegate.getString(encryptedKey, null);
    if (v != null && v.charAt(0) == 'i') {
      try {
        String decrypt = decrypt(mContext, encryptionManager, v.substring(1));
        // Text that does not parse as an int falls back to defaultValue.
        return Integer.parseInt(decrypt);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  @Override
  public long getLong(String key, long defaultValue) {
    EncryptionManager encryptionManager = EncryptionManager.getInstance();
    String encryptedKey = encrypt(mContext, encryptionManager, key);
    final String v = mDelegate.getString(encryptedKey, null);
    if (v != null && v.charAt(0) == 'l') {
      try {
        String decrypt = decrypt(mContext, encryptionManager, v.substring(1));
        // Text that does not parse as a long falls back to defaultValue.
        return Long.parseLong(decrypt);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  public int getSize() {
    // Counts raw stored entries, including any that getAll would skip because of an unknown
    // prefix.
    return mDelegate.getAll().size();
  }

  @Override
  public String getString(String key, String defaultValue) {
    EncryptionManager encryptionManager = EncryptionManager.getInstance();
    String encryptedKey = encrypt(mContext, encryptionManager, key);
    final String v = mDelegate.getString(encryptedKey, null);
    // Returns the decrypted text only for entries whose type letter is "s".
    return v != null && v.charAt(0) == 's' ? decrypt(mContext, encryptionManager, v.substring(1)) : defaultValue;
  }

  @Override
  public Set<String> getStringSet(String s, Set<String> set) {
    return null;
  }

  @Override
  public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    // Does nothing
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    mDelegate.unregisterOnSharedPreferenceChangeListener(listener);
  }

  // Lets the editor reach the private encrypt method.
  static String encryptWithPreferences(ObscuredSharedPreferences prefs, Context context, EncryptionManager em, String value) {
    return prefs.encrypt(context, em, value);
  }

  private String encrypt(Context context, EncryptionManager em, String value) {
    // Both helpers pass the stored context to the manager, so keys and values are encrypted and
    // decrypted under the same context.
    return em.encrypt(context, value);
  }

  private String decrypt(Context context, EncryptionManager em, String value) {
    return em.decrypt(context, value);
  }
}
