/*
 * Keeps pending offline payment transactions in a Room database and hands them back for forwarding
 * to the gateway. initialize must run first: it stores the options, builds the database (encrypted
 * with SQLCipher when a key is set) and schedules a periodic purge worker. Every other method uses
 * config or database, which stay null until then. Records are converted to and from gateway
 * requests by PaymentMapper, and reads and purges pass the DAO a retention window computed from
 * the purge settings.
 */
package app.norsalio;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.norvivan.payments.database.norsalio.PurgeExpiredDataWorker;
import com.norvivan.payments.database.norsalio.SafDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SupportFactory;

import gatewaytypes.GatewayAction;
import options.GatewayOptions;
import saf.SafManager;

import tsys.transaction.TransactionRequest2;

import app.entities.SafTransaction;

public class NorsaLioProcessor implements SafManager {
    private static NorsaLioProcessor instance;
    /**
     * Each construction replaces the shared instance, so getInstance returns the most recently
     * created processor, or null before any exists.
     */
    NorsaLioProcessor(){
        instance = this;
    }
    public static NorsaLioProcessor getInstance(){
        return instance;
    }
    private GatewayOptions config;
    private SafDatabase database;
    /**
     * Fifteen minutes is WorkManager's minimum interval for periodic work.
     */
    private final long purgePeriod = 15L;
    private final TimeUnit purgePeriodUnit = TimeUnit.MINUTES;
    private PeriodicWorkRequest purgeWorkRequest;

    private long getRetentionMillis() {
        // Converts the configured purge period to milliseconds; for example, 2 in TimeUnit.HOURS
        // gives 7,200,000.
        return TimeUnit.MILLISECONDS.convert(
                config.getPurgeConfig().getPurgePeriod(),
                config.getPurgeConfig().getPurgeUnit()
        );
    }

    private void schedulePurgeWork() {
        purgeWorkRequest = new PeriodicWorkRequest.Builder(
                PurgeExpiredDataWorker.class, purgePeriod, purgePeriodUnit).build();
        // KEEP with a fixed unique name leaves an already scheduled purge job as it is and drops
        // this new request, so repeated initialize calls do not stack workers.
        WorkManager.getInstance(config.getContext()).enqueueUniquePeriodicWork(
                "periodic_purge_expired_data", ExistingPeriodicWorkPolicy.KEEP, purgeWorkRequest);
    }

    @Override
    public long store(SafTransaction tx) {
        return database.getSessionDao().insert(tx);
    }

    @Override
    public void delete(long id) {
        database.getSessionDao().delete(id);
    }

    @Override
    public TransactionRequest2 toGatewayRequest(SafTransaction tx) {
        return PaymentMapper.toRequest(tx);
    }

    @Override
    public GatewayAction[] getSupportedActions() {
        return new GatewayAction[] {
                GatewayAction.CAPTURE,
                GatewayAction.AUTH,
                GatewayAction.SALE,
                GatewayAction.TOKENIZE_CARD
        };
    }

    @Override
    public SafTransaction createSafTransaction(TransactionRequest2 request) {
        return PaymentMapper.toTransactionRecord(request);
    }

    @Override
    public List<SafTransaction> getAllValidTransactions() {
        // findInRange reads only some columns; the rows are read again whole (card, invoice, token)
        List<Long> ids = new ArrayList<>();
        for (SafTransaction tx : this.database.getSessionDao().findInRange(getRetentionMillis(), System.currentTimeMillis())) {
            ids.add(tx.getSafLocalId());
        }
        // With no rows in range, the second query is skipped and a fresh empty list is returned.
        // Each query reads the clock on its own, so a row that expires between the two drops out
        // of the result.
        return ids.isEmpty() ? new ArrayList<SafTransaction>() : getTransactionsByIds(ids);
    }

    @Override
    public List<SafTransaction> getTransactionsByIds(List<Long> ids) {
        return this.database.getSessionDao().findByIdsInRange(ids, getRetentionMillis(), System.currentTimeMillis());
    }

    public void initialize(GatewayOptions config) {
        this.config = config;
        RoomDatabase.Builder<SafDatabase> builder;
        // with a configured key the database is opened through SQLCipher
        if (config.getEncryptionKey() != null) {
            // String.getBytes() uses the platform default charset, so the key text must produce
            // the same bytes each time this database is opened.
            byte[] passphrase = config.getEncryptionKey().getBytes();
            SupportFactory factory = new SupportFactory(passphrase);

            builder = Room.databaseBuilder(
                    config.getContext(),
                    SafDatabase.class,
                    config.getDatabaseName()).openHelperFactory(factory);
        } else {
            builder = Room.databaseBuilder(
                    config.getContext(),
                    SafDatabase.class,
                    config.getDatabaseName());
        }

        this.database = builder.build();
        // Runs only after build returns, so a build that throws leaves no worker scheduled.
        schedulePurgeWork();
    }

    public void purgeExpiredData() {
        // Both tables are purged with the same retention, but each call reads the clock
        // separately, so the second cutoff can be slightly later than the first.
        this.database.getSessionDao().deleteExpired(getRetentionMillis(), System.currentTimeMillis());
        this.database.getDataDao().deleteExpired(getRetentionMillis(), System.currentTimeMillis());
    }
}
