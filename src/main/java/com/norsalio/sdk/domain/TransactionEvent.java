/*
 * Holds one payment transaction record and moves it between three sources and Android's parcel
 * transport. Events are built from explicit fields, from a SQLCipher cursor row whose columns are
 * each optional, or from a server TransactionData record whose type string is classified into a
 * TransactionStatus. writeToParcel and the private Parcel constructor must keep the same field
 * order. The formatted date, formatted total and signature bitmap are derived lazily and cached in
 * fields; the total and bitmap are not parceled, so the receiving side rebuilds them on first use.
 */
package com.norsalio.sdk.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionData;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norsalio.sdk.utils.CardHelper;
import com.norsalio.sdk.utils.DateHelper;
import com.norsalio.sdk.utils.MiscUtils;

import java.util.Calendar;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * Amount, tip, sales tax and fee are long counts of pennies, since getTotal hands their sum to a
 * pennies-to-dollars converter.
 */
public class TransactionEvent extends BaseParcelableObject {
		
	/**
	 * Used as the log tag when getCardType clears a card type.
	 */
	private final static String TAG = TransactionEvent.class.getCanonicalName();
	
	/**
	 * Android reads this static field to rebuild events from a Parcel; createFromParcel delegates
	 * to the private Parcel constructor, so that constructor's read order is the one that matters.
	 */
	public static final Parcelable.Creator<TransactionEvent> CREATOR = new Parcelable.Creator<TransactionEvent>() {
        @Override
        public TransactionEvent createFromParcel(Parcel in) {
        	
            return new TransactionEvent(in);
        }

        @Override
        public TransactionEvent[] newArray(int size) {
            return new TransactionEvent[size];
        }
    };

	/**
	 * Leaves every field at its declared default: amounts 0, mStatus 0, mTransactionState 0,
	 * mStatusNorsaLio UNKNOWN. The cursor and external-data factories start from this state and
	 * fill in only what they find.
	 */
	public TransactionEvent() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field on one side without the other shifts every later value into the wrong field.
	 */
	private TransactionEvent (Parcel parcel){
		this.mTransactionTime = parcel.readLong();
        this.mPan = parcel.readString();
        this.mDate = parcel.readString();
        this.mTip = parcel.readLong();
        this.mSalesTax = parcel.readLong();
        this.mAmount = parcel.readLong();
        this.mName = parcel.readString();
        this.mEmail = parcel.readString();
        this.mInvoice = parcel.readString();
        this.mAvsCode = parcel.readString();
        this.mAuthCode = parcel.readString();
        this.mCardType = parcel.readInt();
        this.mStatus = parcel.readInt();
        // The status travels as its int value and is turned back into the enum through parse.
        this.mStatusNorsaLio = TransactionStatus.parse(parcel.readInt());
        this.mTransactionType = parcel.readInt();
        this.mZipCode = parcel.readString();
        this.mExpirationDate = parcel.readString();
        this.mRowId = parcel.readLong();
        this.mTransactionId = parcel.readString();
        this.mTransactionState = parcel.readInt();
        this.mTendered = parcel.readLong();
        this.mRunOffline = parcel.readInt();
        this.mSignatureLocation = parcel.readString();
        this.mWasViewed = parcel.readInt();

        this.mReturnedAmount = parcel.readLong();

        this.mResponseCode = parcel.readString();
        this.mResponseMessage = parcel.readString();
        this.mStatusMessage = parcel.readString();
        this.mPayerId = parcel.readLong();
        this.mPaymentMethodId = parcel.readString();
        // mTotal, mSignatureImage and mStoreTransaction are not read here, so the total is
        // reformatted on the next getTotal call and the bitmap is reloaded from mSignatureLocation
        // on the next getSignature call.
        this.mFee = parcel.readLong();
	}

	private TransactionEvent(String pan, String name, long transactionTime,
			long amount, int status, String receiptNumber, String AVSCode,
			String AuthCode, long tip, long salesTax, String email, int TransactionType, String zipCode, String expirationDate) {
		// Events built through this constructor start with transaction state 1, whereas the no-arg
		// constructor leaves it at 0.
		this.mTransactionState = 1;
		this.mZipCode = zipCode;
		this.mPan = pan;
		this.mName = name;
		// Must come before getDate below, because getDate formats mTransactionTime and caches the
		// result in mDate.
		setTransactionTime(transactionTime);
		Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeInMillis(transactionTime);
		// Called for its side effect of filling mDate from the transaction time.
		getDate();
		this.setAmount(amount);
		setStatus(status);
		this.mInvoice = receiptNumber;
		this.mAvsCode = AVSCode;
		setAuthCode(AuthCode);
		setTip(tip);
		setSalesTax(salesTax);
		this.mEmail = email;
		this.mTransactionType = TransactionType;
		this.mExpirationDate = expirationDate;
        if (getTransactionType() != 2) {
            // The card type is derived from the PAN by CardHelper for every transaction type
            // except 2.
            mCardType = CardHelper.getCreditCardType(mPan);
        } else {
            // refunds carry no card type
            mCardType = 0;
        }
	}

	public static TransactionEvent createTransactionEvent(int transactionType, long amount, long tip, long salesTax, int status, String receiptNumber,  String name, String pan, long time) {
        // AVS code, auth code, email, zip and expiration date are filled with empty strings rather
        // than left null.
        return new TransactionEvent(pan, name, time, amount, status, receiptNumber, "","", tip, salesTax, "", transactionType, "", "");
	}

	/**
	 * Looks up each column by name; getColumnIndex returns -1 for a column absent from the
	 * projection, and then the field keeps its no-arg default, so partial queries still produce an
	 * event. mDate is never read here, so getDate later formats it from the transaction time.
	 */
	public static TransactionEvent createTransactionEventFromCursor(Cursor cursor) {
		TransactionEvent transactionEvent = new TransactionEvent();
		int columnIndex = cursor.getColumnIndex("TransactionTime");
		
		if (columnIndex != -1)
		    transactionEvent.setTransactionTime(cursor.getLong(columnIndex));
        columnIndex = cursor.getColumnIndex("CardNumber");
		
		if (columnIndex != -1)
		    transactionEvent.mPan = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("Tip");
		
		if (columnIndex != -1)
		    transactionEvent.setTip(cursor.getLong(columnIndex));
        columnIndex = cursor.getColumnIndex("SalesTax");
		
		if (columnIndex != -1)
		    transactionEvent.setSalesTax(cursor.getLong(columnIndex));
		columnIndex = cursor.getColumnIndex("Amount");
		
		if (columnIndex != -1)
		    transactionEvent.setAmount(cursor.getLong(columnIndex));
		columnIndex = cursor.getColumnIndex("CardHolderName");
		
		if (columnIndex != -1)
		    transactionEvent.mName = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("CardHolderEmail");
		
		if (columnIndex != -1)
		    transactionEvent.mEmail = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("InvoiceNumber");
		
		if (columnIndex != -1)
		    transactionEvent.mInvoice = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("AVSCode");
		
		if (columnIndex != -1)
		    transactionEvent.mAvsCode = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("AuthCode");
		
		if (columnIndex != -1)
		    transactionEvent.setAuthCode(cursor.getString(columnIndex));
		columnIndex = cursor.getColumnIndex("CardType");
		
		// The stored card type is taken as is and is not re-derived from the card number.
		if (columnIndex != -1)
		    transactionEvent.mCardType = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex("Status");
		
		if (columnIndex != -1)
		    transactionEvent.setStatus(cursor.getInt(columnIndex));
		columnIndex = cursor.getColumnIndex("NorsaLioStatus");
		
		// The integer column is mapped back to the enum through TransactionStatus.parse.
		if (columnIndex != -1)
		    transactionEvent.setNorsaLioStatus(TransactionStatus.parse(cursor.getInt(columnIndex)));
		columnIndex = cursor.getColumnIndex("TransactionType");
		
		if (columnIndex != -1)
		    transactionEvent.mTransactionType = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex("Zip");
		
		if (columnIndex != -1)
		    transactionEvent.mZipCode = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("ExpirationDate");
		
		if (columnIndex != -1)
	        transactionEvent.mExpirationDate = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("rowid");
		
		if (columnIndex != -1)
	        transactionEvent.setRowId(cursor.getInt(columnIndex));
        columnIndex = cursor.getColumnIndex("TransactionID");
		
		if (columnIndex != -1)
	        transactionEvent.setTransactionId(cursor.getString(columnIndex));
        columnIndex = cursor.getColumnIndex("TransactionState");
		
		if (columnIndex != -1)
	        transactionEvent.setTransactionState(cursor.getInt(columnIndex));
        columnIndex = cursor.getColumnIndex("TenderedCash");
		
		if (columnIndex != -1)
	        transactionEvent.mTendered = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex("RunOffline");

        if (columnIndex != -1)
            transactionEvent.mRunOffline = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex("Signature");
		
		if (columnIndex != -1)
	        transactionEvent.setSignatureLocation(cursor.getString(columnIndex));
        columnIndex = cursor.getColumnIndex("WasViewed");
		
		if (columnIndex != -1)
	        transactionEvent.mWasViewed = cursor.getInt(columnIndex);
		columnIndex = cursor.getColumnIndex("ReturnedAmount");
		 
		if (columnIndex != -1)
			transactionEvent.setReturnedAmount(cursor.getLong(columnIndex));

		columnIndex = cursor.getColumnIndex("ResponseCode");
		 
		if (columnIndex != -1)
			transactionEvent.setResponseCode(cursor.getString(columnIndex));

		columnIndex = cursor.getColumnIndex("ResponseMessage");
		 
		if (columnIndex != -1)
			transactionEvent.setResponseMessage(cursor.getString(columnIndex));

		columnIndex = cursor.getColumnIndex("StatusMessage");
		 
		if (columnIndex != -1)
			transactionEvent.mStatusMessage = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("Fee");
        if (columnIndex != -1)
            transactionEvent.setFee(cursor.getInt(columnIndex));
        columnIndex = cursor.getColumnIndex("PayerId");
        if (columnIndex != -1)
            transactionEvent.mPayerId = cursor.getLong(columnIndex);
        columnIndex = cursor.getColumnIndex("PaymentMethodId");
        if (columnIndex != -1)
            transactionEvent.mPaymentMethodId = cursor.getString(columnIndex);
		return transactionEvent;
	}
	
	/**
	 * Builds an event from a server record. It maps the record's status and type string onto both
	 * mStatus and mStatusNorsaLio, and signs the amount.
	 */
	public static TransactionEvent createTransactionEventFromExternalTransactionData(TransactionData transactionData) {
		// Starts from defaults, so sales tax is 0 and mStatus is 0 until set below.
		TransactionEvent te = new TransactionEvent();
		te.setAuthCode(transactionData.getAuthorizationCode());
		te.mAvsCode = transactionData.getAvsCode();
		te.mPan = transactionData.getAccountNumber();
		te.setTip(transactionData.getTipAmount());
		// Sales tax is still 0 at this point, so amount is net minus tip: for net 1000 and tip
		// 150, amount becomes 850 and getTotalAsCents gives 1000 again.
		te.setAmount(transactionData.getNetAmount() - te.getTip() - te.getSalesTax());
		te.mInvoice = transactionData.getInvoiceNumber();
		te.mEmail = transactionData.getEmail();
		// The record's number is concatenated onto an empty string to make the string transaction
		// id.
		te.setTransactionId("" + transactionData.getNumber());
		te.mName = transactionData.getName();
		te.setFee(transactionData.getFee());
		te.setNorsaLioStatus(transactionData.getStatus());
		// The record's date must be non-null, as is its type below, because both are dereferenced
		// without a check.
		te.setTransactionTime(transactionData.getDate().getTime());
		// First pass from the record's status: COMPLETED or PENDING gives mStatus 3 and UNKNOWN
		// gives 2; any other status leaves 0 unless the type switch below sets it.
		if (transactionData.getStatus().equals(TransactionStatus.NORSALIO_STATUS_COMPLETED) || transactionData.getStatus().equals(TransactionStatus.NORSALIO_STATUS_PENDING)) {
			te.setStatus(3);
		} else if (transactionData.getStatus().equals(TransactionStatus.NORSALIO_STATUS_UNKNOWN)) {
			te.setStatus(2);
		}

		// set once the amount has already been negated
		boolean signReversed = false;

		// Second pass from the type string, which may override both statuses set above. The
		// PENDING case changes only mStatusNorsaLio and keeps the mStatus from the first pass; an
		// UNKNOWN classification hits default and changes nothing.
		switch (getNorsalioStatusCodeFromTypeString(transactionData.getType())) {
		case NORSALIO_STATUS_P2P:
			te.setStatus(3);
			te.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_P2P);
			break;

		case NORSALIO_STATUS_DECLINED:
			te.setStatus(1);
			te.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_DECLINED);
			break;

		case NORSALIO_STATUS_PENDING:
			te.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_PENDING);
			break;

		case NORSALIO_STATUS_VOID_REFUND:
			te.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_VOID_REFUND); // refund
			te.setStatus(3);
			// The amount flips sign, for example 850 becomes -850.
			te.setAmount(-te.getAmount());
			signReversed = true;
			break;
		
		default:
			break;
		}

		// Unlike the classifier, this test is case-sensitive on the raw type. For "+CK Return"
		// with amount 500, the switch gives VOID_REFUND and -500 with signReversed set, so here
		// only type 5 and status 3 are applied and the amount stays -500. For "-CK Pending", the
		// switch only marks PENDING, so the sign flips here to -500.
		if (transactionData.getType().contains("CK")) {
			te.mTransactionType = 5;
			te.setStatus(3);
			if (!signReversed) {
				te.setAmount(-te.getAmount());
			}
		}

		return te;
	}

	/**
	 * Lowercases the type with the default locale and tests substrings branch by branch; the first
	 * matching branch decides, so the branch order is part of the mapping.
	 */
	@SuppressLint("DefaultLocale")
	private static TransactionStatus getNorsalioStatusCodeFromTypeString(
			String type) {
		String temp = type.toLowerCase();
		// Checked first, so any type containing "fail" or "decline" is DECLINED even if it also
		// matches a later refund entry.
		if (temp.contains("fail") || temp.contains("decline")) {
			return TransactionStatus.NORSALIO_STATUS_DECLINED;
		} else if (temp.contains("-CK Pending".toLowerCase())
				|| temp.contains("-CK Void".toLowerCase())) {
			// Tested before the refund list, which contains "-ck"; moving this branch after that
			// list would turn "-CK Pending" and "-CK Void" into VOID_REFUND.
			return TransactionStatus.NORSALIO_STATUS_PENDING;
		} else if (temp.equals("-PP".toLowerCase())) {
			// Exact equality, so only the bare type "-PP" is P2P; "-PP Fee/Fine" fails it and
			// reaches the list, where the "-pp" substring makes it VOID_REFUND.
			return TransactionStatus.NORSALIO_STATUS_P2P;
		} else if (temp.contains("+CK Return".toLowerCase())
				|| temp.contains("+CK Return Fee".toLowerCase())
				|| temp.contains("+CK Revocation".toLowerCase())
				|| temp.contains("+CC Void".toLowerCase())
				|| temp.contains("- PP Spendback - Completed".toLowerCase())
				|| temp.contains("- PP Spendback - Pending".toLowerCase())
				|| temp.contains("-ACH Payment Return Fee".toLowerCase())
				|| temp.contains("-ACH Payment Revocation".toLowerCase())
				|| temp.contains("-Adjustment".toLowerCase())
				|| temp.contains("-CC".toLowerCase())
				|| temp.contains("-Chargeback".toLowerCase())
				|| temp.contains("-Chargeback Fee".toLowerCase())
				|| temp.contains("-CK".toLowerCase())
				|| temp.contains("-CK - Held".toLowerCase())
				|| temp.contains("-CK Manual".toLowerCase())
				|| temp.contains("-CK NOC Fee".toLowerCase())
				|| temp.contains("-CK Return Fee".toLowerCase())
				|| temp.contains("-CK Revoked".toLowerCase())
				|| temp.contains("-Clearing Account Fee Reimbursement".toLowerCase())
				|| temp.contains("-Clearing Account Reimbursement".toLowerCase())
				|| temp.contains("-Clearing Adjustment".toLowerCase())
				|| temp.contains("-Cross Border Fee".toLowerCase())
				|| temp.contains("-PP".toLowerCase())
				|| temp.contains("-PP Fee/Fine".toLowerCase())
				|| temp.contains("-PP Statement Fee".toLowerCase())
				|| temp.contains("-PPMC ATM".toLowerCase())
				|| temp.contains("-PPMC Auth".toLowerCase())
				|| temp.contains("-PPMC Balance Inquiry".toLowerCase())
				|| temp.contains("-PPMC Cancelled".toLowerCase())
				|| temp.contains("-PPMC Debit".toLowerCase())
				|| temp.contains("-PPMC Expired ATM Auth".toLowerCase())
				|| temp.contains("-PPMC Expired Auth".toLowerCase())
				|| temp.contains("-Reserve".toLowerCase())
				|| temp.contains("-SP".toLowerCase())
				|| temp.contains("-SP Refund".toLowerCase())
				|| temp.contains("-Visa FANF Fee".toLowerCase())
				|| temp.contains("-Wire Transfer".toLowerCase())
				|| temp.contains("ACH NOC Fee".toLowerCase())
				|| temp.contains("ACH Payment Reject".toLowerCase())
				|| temp.contains("ACH Payment Reject Fee".toLowerCase())
				|| temp.contains("ACH Payment Return".toLowerCase())
				|| temp.contains("ACH Payment Return Fee".toLowerCase())
				|| temp.contains("CC Credit".toLowerCase())
				|| temp.contains("CC Credit Needs Review".toLowerCase())
				|| temp.contains("CC Credit Reviewed".toLowerCase())
				|| temp.contains("CC Credit Unsettled".toLowerCase())
				|| temp.contains("CC Refund".toLowerCase())
				|| temp.contains("Proc. Fee (for Unclaimed Prop)".toLowerCase())
				|| temp.contains("Unclaimed Prop. Sent to State".toLowerCase())) {
			// Because matching is by substring, a short entry such as "-cc" or "-ck" already
			// catches every longer type containing it, so the longer entries only decide the
			// result if the short one is removed.
			return TransactionStatus.NORSALIO_STATUS_VOID_REFUND;
		} else {
			// Every type matching no branch, including an empty string, ends here.
			return TransactionStatus.NORSALIO_STATUS_UNKNOWN;
		}
	}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds no file descriptors.
		return 0;
	}

	public String getAVSCode() {
		return mAvsCode;
	}

	public long getAmount() {
		return mAmount;
	}

	public String getAuthCode() {
		return mAuthCode;
	}

	public String getCardName() {
		// Looks up the display name from the stored card type int, without the type-2 clearing
		// that getCardType performs.
		return CardHelper.getCardName(mCardType);
	}

	public String getCardNumber() {
		return mPan;
	}

	public int getCardType() {
		// For transaction type 2 this getter also writes 0 into mCardType after logging the
		// previous value, so the stored card type is lost on the first call.
		if (getTransactionType() == 2) {
			// refunds report no card type
			LogHelper.write(TAG, "mCardType = " + mCardType);
			mCardType = 0;
		}
		return mCardType;
	}

	public String getDate() {
		// Formats once and caches; once mDate is set, a later setTransactionTime does not refresh
		// it. mDate is carried through a parcel, so the cached text survives there too.
		if (mDate == null) {
			mDate = DateHelper.getCurrentDateFormatted(mTransactionTime);
		}
		return mDate;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getExpirationDate() {
		return mExpirationDate;
	}
	
	public long getFee() {
		return mFee;
	}

	public String getInvoice() {
		return mInvoice;
	}

	public String getName() {
		return mName;
	}

    public long getPayerId() {
        return mPayerId;
    }

    public String getPaymenMethodId() {
        return mPaymentMethodId;
    }

	public TransactionStatus getNorsaLioStatus() {
		return mStatusNorsaLio;
	}
		
	public String getResponseCode() {
		return mResponseCode;
	}
	
	public String getResponseMessage() {
		return mResponseMessage;
	}

	public long getReturnedAmount() {
		return mReturnedAmount;
	}

	public long getRowId() {
		return mRowId;
	}

	public long getSalesTax() {
		return mSalesTax;
	}

	public Bitmap getSignature() {
		// Decodes the bitmap from the stored path on first use and caches it.
		// BitmapFactory.decodeFile returns null when decoding fails, so a failed load is retried
		// on each call. With no location, this returns whatever setSignature stored.
		if (mSignatureImage == null && getSignatureLocation() != null) {
			
			Bitmap bitmap = BitmapFactory.decodeFile(getSignatureLocation());
			mSignatureImage = bitmap;
		}
		return mSignatureImage;
	}

	/**
	 * Returns only the cached bitmap and never loads from the file, unlike getSignature.
	 */
	public Bitmap getSignatureImage() {
		return mSignatureImage;
	}

	public String getSignatureLocation() {
		return mSignatureLocation;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getStatusMessage() {
		return mStatusMessage;
	}

	public long getTendered() {
		return mTendered;
	}

	public long getTip() {
		return mTip;
	}

	public String getTotal(Context context, UserSettingsData currencyCodeUserSettingsData, boolean addDollarSign) {
		// The formatted string is cached on the first call, so later calls ignore their context,
		// currency and dollar-sign arguments. Only setTip and setReturnedAmount clear the cache;
		// setAmount and setSalesTax do not. For amount 850, tax 0 and tip 150, the converter
		// receives 1000; the returned amount is not part of the sum.
		if (mTotal == null) {
			mTotal = MiscUtils.convertPenniesToStringDollars(
					mAmount + mSalesTax + mTip, currencyCodeUserSettingsData.getCurrencyCountryNumber(), addDollarSign, false);
		}
		return mTotal;
	}
	
	public long getTotalAsCents() {
		// Computed on every call from the current fields, so unlike getTotal it always reflects
		// the latest amount, tax and tip.
		return mAmount + mSalesTax + mTip;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public int getTransactionState() {
		return mTransactionState;
	}

	public long getTransactionTime() {
		return mTransactionTime;
	}

	public int getTransactionType() {
		return mTransactionType;
	}

	public String getZipCode() {
		return mZipCode;
	}

	public void setAmount(long amount) {
		this.mAmount = amount;
	}

	public void setAuthCode(String authCode) {
		this.mAuthCode = authCode;
	}

	public void setFee (long fee) {
		this.mFee = fee;
	}
	
	public void setNorsaLioStatus(TransactionStatus statusNorsaLio) {
		this.mStatusNorsaLio = statusNorsaLio;
	}

	public void setResponseCode(String responseCode) {
		this.mResponseCode = responseCode;
	}
	
	public void setResponseMessage(String responseMessage) {
		this.mResponseMessage = responseMessage;
	}

	public void setReturnedAmount(long returnedAmount) {
		// Clears the cached total even though the returned amount is not part of the total's sum.
		mTotal = null;
		this.mReturnedAmount = returnedAmount;
	}

	public void setRowId(long rowId) {
		this.mRowId = rowId;
	}

	public void setSalesTax(long salesTax) {
		this.mSalesTax = salesTax;
	}

	public void setSignature(Bitmap signatureImage) {
		this.mSignatureImage = signatureImage;
	}

	public void setSignatureLocation(String signatureLocation) {
		this.mSignatureLocation = signatureLocation;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public void setTip(long tip) {
		// Clears the cached total so the next getTotal call includes the new tip.
		mTotal = null;
		this.mTip = tip;
	}

	public void setTransactionId(String transactionId) {
		this.mTransactionId = transactionId;
	}

	public void setTransactionState(int transactionState) {
		this.mTransactionState = transactionState;
	}

	public void setTransactionTime(long transactionTime) {
		this.mTransactionTime = transactionTime;
	}

	@Override
	public String toString() {
		return "TransactionEvent{" +
				"mTransactionTime=" + mTransactionTime +
				", mDate='" + mDate + '\'' +
				", mTip=" + mTip +
				", mSalesTax=" + mSalesTax +
				", mAmount=" + mAmount +
				", mName='" + mName + '\'' +
				", mEmail='" + mEmail + '\'' +
				", mTotal='" + mTotal + '\'' +
				", mInvoice='" + mInvoice + '\'' +
				", mAvsCode='" + mAvsCode + '\'' +
				", mAuthCode='" + mAuthCode + '\'' +
				", mCardType=" + mCardType +
				", mStatus=" + mStatus +
				", mStatusNorsaLio=" + mStatusNorsaLio +
				", mTransactionType=" + mTransactionType +
				", mZipCode='" + mZipCode + '\'' +
				", mExpirationDate='" + mExpirationDate + '\'' +
				", mRowId=" + mRowId +
				", mTransactionId='" + mTransactionId + '\'' +
				", mSignatureImage=" + mSignatureImage +
				", mSignatureLocation='" + mSignatureLocation + '\'' +
				", mTransactionState=" + mTransactionState +
				", mTendered=" + mTendered +
				", mRunOffline=" + mRunOffline +
				", mWasViewed=" + mWasViewed +
				", mReturnedAmount=" + mReturnedAmount +
				", mResponseCode='" + mResponseCode + '\'' +
				", mResponseMessage='" + mResponseMessage + '\'' +
				", mStatusMessage='" + mStatusMessage + '\'' +
				", mPayerId=" + mPayerId +
				", mPaymentMethodId='" + mPaymentMethodId + '\'' +
				", mFee=" + mFee +
				", mStoreTransaction=" + mStoreTransaction +
				'}';
	}

	/**
	 * Cache of the formatted total; null means it has not been computed yet.
	 */
	private String mTotal = null;
	private long mTransactionTime;
	private String mDate;
	private long mTip;
	private long mSalesTax;
	private long mAmount;
	private String mName;
	private String mEmail;
	private String mInvoice;
	private String mAvsCode;
	private String mAuthCode;
	private int mCardType;
	private String mPan;
	private int mStatus;
	/**
	 * Defaults to UNKNOWN and must stay non-null, because writeToParcel reads its value field.
	 */
	private TransactionStatus mStatusNorsaLio = TransactionStatus.NORSALIO_STATUS_UNKNOWN;
	private int mTransactionType;
	private String mZipCode;
	private String mExpirationDate;
	private long mRowId = 0;
	private String mTransactionId;
	/**
	 * Not parceled and not read from the cursor; it is filled only by getSignature or
	 * setSignature.
	 */
	private Bitmap mSignatureImage;
	private String mSignatureLocation;
	private int mTransactionState;
	private long mTendered;
	private int mRunOffline=0;
	private int mWasViewed = 0;
	private long mReturnedAmount;
	private boolean mStoreTransaction = true;
	private String mResponseCode;
	private String mResponseMessage;
    private String mStatusMessage;
    private long mPayerId;
    private String mPaymentMethodId;
    private long mFee;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
		// The write order must match the private Parcel constructor's read order field for field.
		parcel.writeLong(this.mTransactionTime);
        parcel.writeString(this.mPan);
        parcel.writeString(this.mDate);
        parcel.writeLong(this.mTip);
        parcel.writeLong(this.mSalesTax);
        parcel.writeLong(this.mAmount);
        parcel.writeString(this.mName);
        parcel.writeString(this.mEmail);
        parcel.writeString(this.mInvoice);
        parcel.writeString(this.mAvsCode);
        parcel.writeString(this.mAuthCode);
        parcel.writeInt(this.mCardType);
        parcel.writeInt(this.mStatus);
        // The enum is written as its int value, which the Parcel constructor turns back through
        // TransactionStatus.parse.
        parcel.writeInt(this.mStatusNorsaLio.value);
        parcel.writeInt(this.mTransactionType);
        parcel.writeString(this.mZipCode);
        parcel.writeString(this.mExpirationDate);
        parcel.writeLong(this.mRowId);
        parcel.writeString(this.mTransactionId);
        parcel.writeInt(this.mTransactionState);
        parcel.writeLong(this.mTendered);
        parcel.writeInt(this.mRunOffline);
        parcel.writeString(this.mSignatureLocation);
        parcel.writeInt(this.mWasViewed);
        parcel.writeLong(this.mReturnedAmount);
        parcel.writeString(mResponseCode);
        parcel.writeString(mResponseMessage);
        parcel.writeString(mStatusMessage);
        parcel.writeLong(mPayerId);
        parcel.writeString(mPaymentMethodId);
        parcel.writeLong(mFee);
	}

}
