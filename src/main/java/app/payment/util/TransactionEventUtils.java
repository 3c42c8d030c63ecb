/*
 * Turns stored offline transactions into history events and lays out a history list with a date
 * header before each run of same-day events. insertDateSeparators sorts the list with
 * TransactionEventComparator, which puts non-event items first and events newest first. It then
 * walks the list, removing old HistoryHeader entries and inserting new ones.
 */
package app.payment.util;

import com.norsalio.sdk.domain.BaseParcelableObject;
import com.norsalio.sdk.domain.TransactionEvent;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;

import transaction.history.HistoryHeader;
import app.entities.SafTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class TransactionEventUtils {

    public static TransactionEvent toTransactionEvent(SafTransaction safTransaction) {
        // A null amount, tip or sales tax becomes 0.
        TransactionEvent e = TransactionEvent.createTransactionEvent(
                -1,
                safTransaction.getAmount() == null ? 0 : safTransaction.getAmount().longValue(),
                safTransaction.getTip() == null ? 0 : safTransaction.getTip().longValue(),
                safTransaction.getSalesTax() == null ? 0 : safTransaction.getSalesTax().longValue(),
                2,
                safTransaction.getInvoiceNumber(),
                safTransaction.getCardHolderName(),
                safTransaction.getMaskedPan(),
                safTransaction.getTransactionTime().getTime());

        e.setNorsaLioStatus(TransactionStatus.NORSALIO_STATUS_PENDING);
        // the local id, by which "Process now" finds the stored row again
        e.setTransactionId(Long.toString(safTransaction.getSafLocalId()));

        return e;
    }

    /**
     * Orders mixed items: any non-event sorts before an event, and two non-events count as equal.
     */
    private static int compareEvents(Object left, Object right) {
        if (!(left instanceof TransactionEvent) && !(right instanceof TransactionEvent)) {
            return 0;
        } else if (!(left instanceof TransactionEvent)) {
            return -1;
        } else if (!(right instanceof TransactionEvent)) {
            return 1;
        }

        return 0;
    }

    public static void insertDateSeparators(ArrayList<BaseParcelableObject> list) {

        if (list == null)
            return;

        Collections.sort(list, new TransactionEventComparator());

        for (int i = 0; i < list.size(); i++) {

            Object currentHistoryElement = list.get(i);

            //// Remove existing headers

            if (currentHistoryElement instanceof HistoryHeader)
            {
                // Removing an item shifts later items left, so i steps back to visit the item that
                // moved into this slot.
                list.remove(currentHistoryElement);
                i--;
                continue;
            }

            //// if not a TransactionEvent, do not consider
            if ( !(currentHistoryElement instanceof TransactionEvent) )
            {
                continue;
            }

            TransactionEvent currTS = (TransactionEvent)currentHistoryElement;

            //// If it is the FIRST element, put a header before it
            if (i == 0 && list.size() >= 1) {
                // The first event is at index 0 only when nothing precedes it. Its header is
                // inserted in front of it, and the loop meets the event again at index 1, where
                // the next-item check runs.
                TransactionEvent nextTS = (TransactionEvent) list.get(i);

                list.add(i, new HistoryHeader(nextTS.getDate(), 0));
                continue;
            }

            //// If it is NOT last element, check next
            else if (list.size() > i + 1) {

                TransactionEvent nextTS = (TransactionEvent) list.get(i  + 1);

                if (!currTS.getDate().equals(nextTS.getDate()) )
                {
                    // A header goes between neighbours whose dates differ, and i skips over it.
                    // With A and B on a later date and C on an earlier one, the list becomes
                    // header, A, B, header, C.
                    list.add(i + 1, new HistoryHeader(nextTS.getDate(), 0));
                    ++i;
                }
            }

        }
    }

    private static class TransactionEventComparator
            implements Comparator<Object> {

        @Override
        public int compare(Object left, Object right) {
                if (left instanceof TransactionEvent && right instanceof TransactionEvent) {

                    TransactionEvent leftE = (TransactionEvent) left;
                    TransactionEvent rightE = (TransactionEvent) right;

                    // Comparing right against left gives descending transaction time, so the
                    // newest event comes first.
                    return Long.compare(rightE.getTransactionTime(), leftE.getTransactionTime());
                } else {
                    return compareEvents(left, right);
                }
        }
    }
}
