package app.norsalio;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.norvivan.payments.database.norsalio.PurgeExpiredDataWorker;
import com.norvivan.payments.database.norsalio.SafDatabase;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SupportFactory;

import app.processor.PaymentProcessor;
import app.processor.ProcessorConfig;

import app.types.TransactionType;

import tsys.transaction.TransactionRequest2;

import app.entities.SafTransaction;

public class NorsaLioProcessor implements PaymentProcessor{
    private static NorsaLioProcessor instance;
    NorsaLioProcessor(){
        instance = this;
    }
    public static NorsaLioProcessor getInstance(){
        return instance;
    }
    private ProcessorConfig config;
    private SafDatabase database;
    private final long purgePeriod = 15L;
    private final TimeUnit purgePeriodUnit = TimeUnit.MINUTES;
    private PeriodicWorkRequest purgeWorkRequest;

    private long getRetentionMillis() {
        return TimeUnit.MILLISECONDS.convert(
                config.getPurgeConfig().getPurgePeriod(),
                config.getPurgeConfig().getPurgeUnit()
        );
    }

    private void schedulePurgeWork() {
        purgeWorkRequest = new PeriodicWorkRequest.Builder(
                PurgeExpiredDataWorker.class, purgePeriod, purgePeriodUnit).build();
        WorkManager.getInstance(config.getContext()).enqueueUniquePeriodicWork(
                "periodic_purge_expired_data", ExistingPeriodicWorkPolicy.KEEP, purgeWorkRequest);
    }

    @Override
    public long insert(SafTransaction tx) {
        return database.getSessionDao().insert(tx);
    }

    @Override
    public void delete(long id) {
        database.getSessionDao().delete(id);
    }

    @Override
    public TransactionRequest2 toRequest(SafTransaction tx) {
        return PaymentMapper.toRequest(tx);
    }

    @Override
    public TransactionType[] getSupportedTransactionTypes() {
        return new TransactionType[] {
                TransactionType.CAPTURE,
                TransactionType.AUTH,
                TransactionType.SALE,
                TransactionType.TOKENIZE_CARD
        };
    }

    @Override
    public SafTransaction toTransactionRecord(TransactionRequest2 request) {
        return PaymentMapper.toTransactionRecord(request);
    }

    @Override
    public List<SafTransaction> findExpired() {
        return this.database.getSessionDao().findInRange(getRetentionMillis(), System.currentTimeMillis());
    }

    @Override
    public List<SafTransaction> findExpiredByIds(List<Long> ids) {
        return this.database.getSessionDao().findByIdsInRange(ids, getRetentionMillis(), System.currentTimeMillis());
    }

    public void initialize(ProcessorConfig config) {
        this.config = config;
        RoomDatabase.Builder<SafDatabase> builder;
        // with a configured key the database is opened through SQLCipher
        if (config.getEncryptionKey() != null) {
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
        schedulePurgeWork();
    }

    public void purgeExpiredData() {
        this.database.getSessionDao().deleteExpired(getRetentionMillis(), System.currentTimeMillis());
        this.database.getDataDao().deleteExpired(getRetentionMillis(), System.currentTimeMillis());
    }
}
