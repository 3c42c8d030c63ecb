/*
 * Keeps one transaction object in a static field: create replaces it with a new one, get returns
 * it, and clear drops it so that get returns null.
 */
package app.payment.util;

import payment.TransactionData2;

public final class CurrentTransactionHolder {

    private static TransactionData2 transaction;

    public static void clear() {
        transaction = null;
    }

    public static TransactionData2 get() {
        return transaction;
    }

    public static TransactionData2 create() {
        transaction = new TransactionData2();
        return transaction;
    }
}
