/*
 * Declares removal of expired rows, given a retention period and the current time.
 */
package app.norsalio;

public interface SafPurgeDao {
    int deleteExpired(long retentionMillis, long currentTimeMillis);
}
