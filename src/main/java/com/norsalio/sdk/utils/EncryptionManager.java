package com.norsalio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.norsalio.sdk.transaction.utils.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Process-wide singleton that wraps one AES key with an RSA key pair kept under mKeyAlias in the
 * keystore named by mKeyProvider. The wrapped key is stored as Base64 in the "encryption_settings"
 * preferences under "encrypted_key". initialize must run before encrypt or decrypt, because every
 * keystore call reads mKeyAlias and mKeyProvider.
 */
public class EncryptionManager {

    private static final String TAG = EncryptionManager.class.getCanonicalName();

    private static EncryptionManager sInstance;

    private String mKeyAlias;
    private String mKeyProvider;
    private boolean mInitialized;
    /**
     * Cached unwrapped AES key. It stays null until getSecretKey first reads the preferences, and
     * it is cleared whenever keys are regenerated.
     */
    private byte[] mAesKey;

    private EncryptionManager() {
    }

    /**
     * Clears the stored encryption settings, including the encrypted AES key.
     *
     * @param context application context
     */
    private void clearPreferenceKeys(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("encryption_settings", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Generates random secret key and encrypts using the RSA public key.
     *
     * @return encrypted and Base64 encoded string, will return null if encryption failed
     */
    private String generateEncryptedRsaKey() {
        // 16 random bytes form a 128-bit AES key.
        byte[] key = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(key);
        String encryptedKey;
        try {
            encryptedKey = Base64.encodeToString(rsaEncrypt(key), Base64.DEFAULT);
        } catch (Exception e) {
            LogHelper.write(TAG, e);
            // With a null result, setupKeystore passes null to putString, which removes
            // "encrypted_key". The next initialize then sees no key and regenerates everything.
            encryptedKey = null;
        }

        return encryptedKey;
    }

    public static EncryptionManager getInstance() {
        synchronized (EncryptionManager.class) {
            if (sInstance == null) {
                sInstance = new EncryptionManager();
            }
        }
        return sInstance;
    }

    /**
     * Retrieves the stored AES secret key.
     *
     * @param context application context
     * @return secret key, or null if no encrypted key is stored
     */
    private Key getSecretKey(Context context) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        // The RSA unwrap runs once per process; later calls reuse the cached bytes. If nothing is
        // stored, null is returned and encrypt or decrypt end up returning null through their
        // catch blocks.
        if (mAesKey == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("encryption_settings", Context.MODE_PRIVATE);
            String encryptedKey = sharedPreferences.getString("encrypted_key", null);

            if (encryptedKey == null) {
                return null;
            }

            mAesKey = rsaDecrypt(Base64.decode(encryptedKey, Base64.DEFAULT));
        }

        return new SecretKeySpec(mAesKey, "AES");
    }

    /**
     * Initializes a new set of cryptographic keys (RSA and AES).
     * The RSA keys are stored as a certificate inside a keystore.
     * The AES secret key is encrypted and stored in shared preferences.
     * <p/>
     * Using this double-encryption strategy to keep AES secret key secure.
     *
     * @param context application context
     */
    private void initializeKeys(Context context) {
        // Delete old keys just in case.
        deleteAlias(mKeyAlias);
        // The cache must be cleared here, otherwise getSecretKey would keep returning the AES key
        // from the deleted pair.
        mAesKey = null;
        clearPreferenceKeys(context);

        // The old alias is deleted first so the new pair can be generated under the same alias.
        setupKeystore(context);
    }

    /**
     * Checks if the provided alias already has a key already initialized.
     *
     * @param alias key alias
     * @return true if already initialized, false otherwise
     */
    private boolean isAliasInitialized(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(mKeyProvider);
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            LogHelper.write(TAG, e);
            // Any keystore error counts as "not initialized". initialize then regenerates all
            // keys, and values encrypted under the old AES key can no longer be decrypted.
            return false;
        }
    }

    /**
     * Checks if the encrypted AES key has been generated and saved.
     *
     * @param context application context
     * @return true if generated, false otherwise
     */
    private boolean isEncryptionKeySet(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("encryption_settings", Context.MODE_PRIVATE);
        return sharedPreferences.contains("encrypted_key");
    }

    /**
     * Decrypts the data by retrieving the private RSA key in the keystore and using the key to decrypt the data.
     *
     * @param data encrypted data
     * @return decrypted bytes
     */
    private byte[] rsaDecrypt(byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance(mKeyProvider);
        keyStore.load(null);
        // The entry is read without a password; keys created by setupRsaKeyPairs carry none.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(mKeyAlias, null);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(data), cipher);
        // The RSA input is one wrapped 16-byte key, so reading byte by byte into a list stays
        // small.
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }

        return bytes;
    }

    /**
     * Encrypts the data by retrieving a public RSA key in the keystore and using the key to encrypt the data.
     *
     * @param data data to be encrypted
     * @return encrypted bytes
     */
    private byte[] rsaEncrypt(byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance(mKeyProvider);
        keyStore.load(null);
        // If the alias is missing, cert is null and the next line throws. generateEncryptedRsaKey
        // catches that and returns null.
        Certificate cert = keyStore.getCertificate(mKeyAlias);
        PublicKey publicKey = cert.getPublicKey();

        // Encrypt the data
        Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        input.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, input);
        cipherOutputStream.write(data);
        // close() runs the cipher's final step. Without it, the single RSA block would never be
        // written and the output would be empty.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Generates a new set of cryptographic keys and saves the AES key.
     *
     * @param context application context
     */
    private void setupKeystore(Context context) {
        // Generate a new set of RSA keys using the RSA algorithm provided by Android Keystore.
        setupRsaKeyPairs(context);

        // Then use the public key to encrypt the secret key and save the encrypted secret key.
        String encryptedKey = generateEncryptedRsaKey();

        // Save the encrypted key.
        SharedPreferences sharedPreferences = context.getSharedPreferences("encryption_settings", Context.MODE_PRIVATE);
        // A null key removes the entry instead of storing a value.
        sharedPreferences.edit().putString("encrypted_key", encryptedKey).apply();
    }

    /**
     * Generates RSA keys using the RSA algorithm provided by Android Keystore.
     *
     * @param context application context
     */
    private void setupRsaKeyPairs(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(mKeyProvider);
            keyStore.load(null);

            // Key pair is valid for 30 years from now
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // Validity window of the generated self-signed certificate.
            end.add(Calendar.YEAR, 30);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(mKeyAlias)
                    .setSubject(new X500Principal("CN=" + mKeyAlias))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", mKeyProvider);
            keyGen.initialize(spec);
            keyGen.generateKeyPair();


            mInitialized = true;
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            LogHelper.write(TAG, e);
            mInitialized = false;
        }
    }

    /**
     * Decrypts value using the stored AES secret key using AES text cipher.
     *
     * @param context   application context
     * @param encrypted the encrypted string to convert to plain text
     * @return plain text
     */
    String decrypt(Context context, String encrypted) {
        try {
            // Input must be in the format produced by encrypt: unpadded Base64 of AES output. Any
            // failure, including a null argument or no stored key, returns null. new String uses
            // the default charset, matching getBytes in encrypt.
            Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "AndroidOpenSSL");
            aesCipher.init(Cipher.DECRYPT_MODE, getSecretKey(context));
            byte[] bytes = aesCipher.doFinal(Base64.decode(encrypted.getBytes(), Base64.NO_PADDING));
            return new String(bytes);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException e) {
            LogHelper.write(TAG, e);
        } catch (Exception e) {
            LogHelper.write(TAG, e);
        }
        return null;
    }

    /**
     * Deletes the specified alias in the keystore.
     *
     * @param alias alias to delete
     */
    void deleteAlias(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(mKeyProvider);
            keyStore.load(null);
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            LogHelper.write(TAG, e);
        }
    }

    /**
     * Encrypts value using the stored AES secret key using AES text cipher.
     *
     * @param context   application context
     * @param plainText plain text to be encrypted
     * @return encrypted
     */
    String encrypt(Context context, String plainText) {
        try {
            Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "AndroidOpenSSL");
            aesCipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context));
            // Default-charset bytes; decrypt relies on the same charset to rebuild the string.
            byte[] bytes = plainText.getBytes();
            return Base64.encodeToString(aesCipher.doFinal(bytes), Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException e) {
            LogHelper.write(TAG, e);
        } catch (Exception e) {
            LogHelper.write(TAG, e);
        }
        return null;
    }

    /**
     * Initializes the encryption manager.
     * If the key alias or the AES secret key is not yet set up, all keys will be reset.
     *
     * @param context      application context
     * @param mKeyAlias    keystore alias of the RSA key pair
     * @param mKeyProvider keystore provider name
     */
    public void initialize(Context context, String mKeyAlias,String mKeyProvider) {
        // Both fields are assigned before the checks below, because isAliasInitialized and every
        // keystore call read them.
        this.mKeyAlias = mKeyAlias;
        this.mKeyProvider = mKeyProvider;

        // Keys are kept only when both the keystore alias and the wrapped key exist. If either is
        // missing, both are replaced, and previously encrypted strings become unreadable.
        if (isAliasInitialized(mKeyAlias) && isEncryptionKeySet(context.getApplicationContext())) {
            mInitialized = true;
        } else {
            initializeKeys(context.getApplicationContext());
        }
    }
}
