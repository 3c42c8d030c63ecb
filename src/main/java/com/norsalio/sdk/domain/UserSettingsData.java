/*
 * Holds one user's account, session, card reader and payment feature settings as a mutable bag of
 * fields that other code fills through setters and reads back through getters. No setter checks or
 * converts its argument, so each getter returns exactly what was last stored, or the constructor
 * default if nothing was. equals and hashCode both cover every field, so two instances are equal
 * only when all of them match. toString writes every field out for logging or debugging.
 */
package com.norsalio.sdk.domain;

import payment.codes.CurrencyCode;

import java.util.Objects;

/**
 * Declared final, so no subclass exists and the getClass comparison in equals gives the same
 * result that instanceof would.
 */
public final class UserSettingsData {

  /**
   * Returns the flag stored by setSkipEventId. It is false until that setter is called, because
   * the constructor leaves it at the Java default.
   */
  public boolean doSkipEventId() {
    return mSkipEventId;
  }

  /**
   * The string fields below are stored as given, and null is a legal value throughout. A fresh
   * instance has every one of them null.
   */
  private String mPinKey;
  private String mUserId;
  private String mEventId;
  private String mDeviceId;
  private int mDefaultReader;
  private String mSettingsTaxRate;
  private String mSettingsTipOptions;
  private String mSettingsSignature;
  private String mPinToken;
  private String mSessionToken;
  /**
   * The four amount fields are kept as strings and never parsed here, so their number format is
   * whatever the caller stored.
   */
  private String mAmountAvailableBalance;
  private String mAmountPending;
  private String mAmountProcessedLimit;
  private String mAmountProcessedRemaining;
  private String mAccountNumber;
  private String mAccountExpirationDate;
  private String mSupportedCardTypes;
  private String mBluetoothReaderName;
  private String mBluetoothReaderAddress;
  /**
   * Starts at 0. This class never increments or resets it; only setPinAttempts changes it.
   */
  private int mPinAttempts;
  private int mSettingsDeviceDefault;
  private int mAccountType;
  /**
   * Holds a numeric currency code, seeded in the constructor from CurrencyCode.USD.
   */
  private int mCurrencyCountryNumber;
  private boolean mFingerprintAuthenticationEnabled;
  private boolean mSettingsTaxRateOn;
  private boolean mLoggedIn;
  private boolean mSettingsTipOptionsOn;
  private boolean mSettingsSignatureOn;
  private boolean mSettingsAutoProcessOn;

  private boolean mSettingsInvoiceNumberOn;

  private boolean mSkipEventId;

  /**
   * Fields not set here keep the Java defaults: null strings, 0 ints and false flags, so every
   * feature flag starts off and no PIN attempt count or session is set.
   */
  public UserSettingsData(){
    // -1 is "no reader chosen yet" for the reader screens; 0 would be the first reader.
    mDefaultReader = -1;
    // Set to -1 rather than the Java default of 0, so a fresh instance is not equal to one on
    // which setAccountType(0) was called.
    mAccountType = -1;
    // The currency number defaults to the one of CurrencyCode.USD until
    // setCurrencyCountryNumber replaces it.
    mCurrencyCountryNumber  = CurrencyCode.USD.getNumericCode();
  }

  /**
   * Compares all fields. The primitive fields use == and the string fields use Objects.equals, so
   * two null strings count as equal. For example, two freshly constructed instances are equal,
   * since both hold -1, -1, the USD code, zeros, false flags and null strings.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // A null argument or an object of any other class returns false before the cast below, so the
    // cast cannot fail.
    if (o == null || getClass() != o.getClass()) return false;
    UserSettingsData that = (UserSettingsData) o;
    return mDefaultReader == that.mDefaultReader &&
        mPinAttempts == that.mPinAttempts &&
        mSettingsDeviceDefault == that.mSettingsDeviceDefault &&
        mAccountType == that.mAccountType &&
        mCurrencyCountryNumber == that.mCurrencyCountryNumber &&
        mFingerprintAuthenticationEnabled == that.mFingerprintAuthenticationEnabled &&
        mSettingsTaxRateOn == that.mSettingsTaxRateOn &&
        mLoggedIn == that.mLoggedIn &&
        mSettingsTipOptionsOn == that.mSettingsTipOptionsOn &&
        mSettingsSignatureOn == that.mSettingsSignatureOn &&
        mSettingsAutoProcessOn == that.mSettingsAutoProcessOn &&
        mSettingsInvoiceNumberOn == that.mSettingsInvoiceNumberOn &&
        mSkipEventId == that.mSkipEventId &&
        Objects.equals(mPinKey, that.mPinKey) &&
        Objects.equals(mUserId, that.mUserId) &&
        Objects.equals(mEventId, that.mEventId) &&
        Objects.equals(mDeviceId, that.mDeviceId) &&
        Objects.equals(mSettingsTaxRate, that.mSettingsTaxRate) &&
        Objects.equals(mSettingsTipOptions, that.mSettingsTipOptions) &&
        Objects.equals(mSettingsSignature, that.mSettingsSignature) &&
        Objects.equals(mPinToken, that.mPinToken) &&
        Objects.equals(mSessionToken, that.mSessionToken) &&
        Objects.equals(mAmountAvailableBalance, that.mAmountAvailableBalance) &&
        Objects.equals(mAmountPending, that.mAmountPending) &&
        Objects.equals(mAmountProcessedLimit, that.mAmountProcessedLimit) &&
        Objects.equals(mAmountProcessedRemaining, that.mAmountProcessedRemaining) &&
        Objects.equals(mAccountNumber, that.mAccountNumber) &&
        Objects.equals(mAccountExpirationDate, that.mAccountExpirationDate) &&
        Objects.equals(mSupportedCardTypes, that.mSupportedCardTypes) &&
        Objects.equals(mBluetoothReaderName, that.mBluetoothReaderName) &&
        Objects.equals(mBluetoothReaderAddress, that.mBluetoothReaderAddress);
  }

  /**
   * Hashes the same fields that equals compares, in one Objects.hash call, so equal instances
   * always get equal hashes. Any setter call changes the result, so an instance should not be
   * mutated while it is a key in a hash-based collection.
   */
  @Override
  public int hashCode() {
    return Objects.hash(mPinKey, mUserId, mEventId, mDeviceId, mDefaultReader, mSettingsTaxRate, mSettingsTipOptions, mSettingsSignature, mPinToken, mSessionToken, mAmountAvailableBalance, mAmountPending, mAmountProcessedLimit, mAmountProcessedRemaining, mAccountNumber, mAccountExpirationDate, mSupportedCardTypes, mBluetoothReaderName, mBluetoothReaderAddress, mPinAttempts, mSettingsDeviceDefault, mAccountType, mCurrencyCountryNumber, mFingerprintAuthenticationEnabled, mSettingsTaxRateOn, mLoggedIn, mSettingsTipOptionsOn, mSettingsSignatureOn, mSettingsAutoProcessOn, mSettingsInvoiceNumberOn, mSkipEventId);
  }

  /**
   * False until setFingerprintAuthenticationEnabled(true) is called.
   */
  public boolean isFingerprintAuthenticationEnabled() {
    return mFingerprintAuthenticationEnabled;
  }

  public boolean isLoggedIn() {
    return mLoggedIn;
  }

  public boolean isSettingsAutoProcessOn() {
    return mSettingsAutoProcessOn;
  }

  public boolean isSettingsInvoiceNumberOn() {
    return mSettingsInvoiceNumberOn;
  }

  public boolean isSettingsSignatureOn() {
    return mSettingsSignatureOn;
  }

  public boolean isSettingsTaxRateOn() {
    return mSettingsTaxRateOn;
  }

  public boolean isSettingsTipOptionsOn() {
    return mSettingsTipOptionsOn;
  }

  public String getAccountExpirationDate() {
    return mAccountExpirationDate;
  }

  public String getAccountNumber() {
    return mAccountNumber;
  }

  /**
   * Returns -1 until setAccountType is called, because of the constructor default.
   */
  public int getAccountType() {
    return mAccountType;
  }

  public String getAmountAvailableBalance() {
    return mAmountAvailableBalance;
  }

  public String getAmountPending() {
    return mAmountPending;
  }

  public String getAmountProcessedLimit() {
    return mAmountProcessedLimit;
  }

  public String getAmountProcessedRemaining() {
    return mAmountProcessedRemaining;
  }

  public String getBluetoothReaderAddress() {
    return mBluetoothReaderAddress;
  }

  public String getBluetoothReaderName() {
    return mBluetoothReaderName;
  }

  /**
   * Returns the numeric code of CurrencyCode.USD until setCurrencyCountryNumber stores another
   * value.
   */
  public int getCurrencyCountryNumber() {
    return mCurrencyCountryNumber;
  }

  /**
   * Returns -1 until setDefaultReader is called.
   */
  public int getDefaultReader() {
    return mDefaultReader;
  }

  public String getDeviceId() {
    return mDeviceId;
  }

  public String getEventId() {
    return mEventId;
  }

  /**
   * Any counting or limiting of PIN attempts happens in the callers, which read this value and
   * write it back through setPinAttempts.
   */
  public int getPinAttempts() {
    return mPinAttempts;
  }

  /**
   * Stores any int without a range check, including negative values.
   */
  public void setPinAttempts(int pinAttempts) {
    mPinAttempts = pinAttempts;
  }

  public String getPinKey() {
    return mPinKey;
  }

  public String getPinToken() {
    return mPinToken;
  }

  public String getSessionToken() {
    return mSessionToken;
  }

  public String getSettingsSignature() {
    return mSettingsSignature;
  }

  public String getSettingsTaxRate() {
    return mSettingsTaxRate;
  }

  public String getSettingsTipOptions() {
    return mSettingsTipOptions;
  }


  public void setAccountExpirationDate(String _AccountExpirationDate) {
    mAccountExpirationDate = _AccountExpirationDate;
  }

  public void setAccountNumber(String _AccountNumber) {
    mAccountNumber = _AccountNumber;
  }

  /**
   * Accepts any int. Passing -1 puts back the value a fresh instance has.
   */
  public void setAccountType(int _AccountType) {
    mAccountType = _AccountType;
  }

  public void setAmountAvailableBalance(String _AmountAvailableBalance) {
    mAmountAvailableBalance = _AmountAvailableBalance;
  }

  public void setAmountPending(String _AmountPending) {
    mAmountPending = _AmountPending;
  }

  public void setAmountProcessedLimit(String _AmountProcessedLimit) {
    mAmountProcessedLimit = _AmountProcessedLimit;
  }

  public void setAmountProcessedRemaining(String _AmountProcessedRemaining) {
    mAmountProcessedRemaining = _AmountProcessedRemaining;
  }

  public void setBluetoothReaderAddress(String _BluetoothReaderAddress) {
    mBluetoothReaderAddress = _BluetoothReaderAddress;
  }

  public void setBluetoothReaderName(String _BluetoothReaderName) {
    mBluetoothReaderName = _BluetoothReaderName;
  }

  /**
   * Stores the code as given, with no check against CurrencyCode.
   */
  public void setCurrencyCountryNumber(int _CurrencyCountryNumber) {
    mCurrencyCountryNumber = _CurrencyCountryNumber;
  }

  /**
   * No bounds check is made. Passing -1 restores the constructor's "no reader chosen" value.
   */
  public void setDefaultReader(int _DefaultReader) {
    mDefaultReader = _DefaultReader;
  }

  public void setDeviceId(String _DeviceId) {
    mDeviceId = _DeviceId;
  }

  public void setEventId(String _EventId) {
    mEventId = _EventId;
  }

  public void setFingerprintAuthenticationEnabled(boolean _FingerprintAuthenticationEnabled) {
    mFingerprintAuthenticationEnabled = _FingerprintAuthenticationEnabled;
  }

  /**
   * Only records the flag. Clearing it does not touch the session or PIN token fields, so those
   * need their own setters if they should be cleared.
   */
  public void setLoggedIn(boolean _LoggedIn) {
    mLoggedIn = _LoggedIn;
  }

  public void setPinKey(String _PinKey) {
    mPinKey = _PinKey;
  }

  public void setPinToken(String _PinToken) {
    mPinToken = _PinToken;
  }

  /**
   * Passing null is allowed and makes getSessionToken return null again.
   */
  public void setSessionToken(String _SessionToken) {
    mSessionToken = _SessionToken;
  }

  public void setSettingsAutoProcessOn(boolean _SettingsAutoProcessOn) {
    mSettingsAutoProcessOn = _SettingsAutoProcessOn;
  }

  public void setSettingsInvoiceNumberOn(boolean _SettingsInvoiceNumberOn) {
    mSettingsInvoiceNumberOn = _SettingsInvoiceNumberOn;
  }

  public void setSettingsSignature(String _SettingsSignature) {
    mSettingsSignature = _SettingsSignature;
  }

  public void setSettingsSignatureOn(boolean _SettingsSignatureOn) {
    mSettingsSignatureOn = _SettingsSignatureOn;
  }

  public void setSettingsTaxRate(String _SettingsTaxRate) {
    mSettingsTaxRate = _SettingsTaxRate;
  }

  public void setSettingsTaxRateOn(boolean _SettingsTaxRateOn) {
    mSettingsTaxRateOn = _SettingsTaxRateOn;
  }

  public void setSettingsTipOptions(String _SettingsTipOptions) {
    mSettingsTipOptions = _SettingsTipOptions;
  }

  public void setSettingsTipOptionsOn(boolean _SettingsTipOptionsOn) {
    mSettingsTipOptionsOn = _SettingsTipOptionsOn;
  }

  /**
   * This setter is the only way to change what doSkipEventId returns.
   */
  public void setSkipEventId(boolean _SkipEventId) {
    mSkipEventId = _SkipEventId;
  }

  /**
   * Builds the text by concatenation. String fields are wrapped in single quotes and number and
   * boolean fields are not, so a null string prints as 'null'. For example, a fresh instance
   * prints mPinKey='null' and mDefaultReader=-1. Fields appear in declaration order.
   */
  @Override
  public String toString() {
    return "UserSettingsData{" +
        "mPinKey='" + mPinKey + '\'' +
        ", mUserId='" + mUserId + '\'' +
        ", mEventId='" + mEventId + '\'' +
        ", mDeviceId='" + mDeviceId + '\'' +
        ", mDefaultReader=" + mDefaultReader +
        ", mSettingsTaxRate='" + mSettingsTaxRate + '\'' +
        ", mSettingsTipOptions='" + mSettingsTipOptions + '\'' +
        ", mSettingsSignature='" + mSettingsSignature + '\'' +
        ", mPinToken='" + mPinToken + '\'' +
        ", mSessionToken='" + mSessionToken + '\'' +
        ", mAmountAvailableBalance='" + mAmountAvailableBalance + '\'' +
        ", mAmountPending='" + mAmountPending + '\'' +
        ", mAmountProcessedLimit='" + mAmountProcessedLimit + '\'' +
        ", mAmountProcessedRemaining='" + mAmountProcessedRemaining + '\'' +
        ", mAccountNumber='" + mAccountNumber + '\'' +
        ", mAccountExpirationDate='" + mAccountExpirationDate + '\'' +
        ", mSupportedCardTypes='" + mSupportedCardTypes + '\'' +
        ", mBluetoothReaderName='" + mBluetoothReaderName + '\'' +
        ", mBluetoothReaderAddress='" + mBluetoothReaderAddress + '\'' +
        ", mPinAttempts=" + mPinAttempts +
        ", mSettingsDeviceDefault=" + mSettingsDeviceDefault +
        ", mAccountType=" + mAccountType +
        ", mCurrencyCountryNumber=" + mCurrencyCountryNumber +
        ", mFingerprintAuthenticationEnabled=" + mFingerprintAuthenticationEnabled +
        ", mSettingsTaxRateOn=" + mSettingsTaxRateOn +
        ", mLoggedIn=" + mLoggedIn +
        ", mSettingsTipOptionsOn=" + mSettingsTipOptionsOn +
        ", mSettingsSignatureOn=" + mSettingsSignatureOn +
        ", mSettingsAutoProcessOn=" + mSettingsAutoProcessOn +
        ", mSettingsInvoiceNumberOn=" + mSettingsInvoiceNumberOn +
        ", mSkipEventId=" + mSkipEventId +
        '}';
  }

}
