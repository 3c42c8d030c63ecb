/*
 * Declares the transaction-table operations NorsaLioProcessor uses: insert returning a long id,
 * delete by id, a purge and two range reads. The purge and both range reads take the retention
 * period and the current time.
 */
package app.norsalio;

import java.util.List;

import app.entities.SafTransaction;

public interface SafTransactionDao {
    long insert(SafTransaction transaction);

    void delete(long id);

    int deleteExpired(long retentionMillis, long currentTimeMillis);

    List<SafTransaction> findInRange(long retentionMillis, long currentTimeMillis);

    List<SafTransaction> findByIdsInRange(List<Long> ids, long retentionMillis, long currentTimeMillis);
}
