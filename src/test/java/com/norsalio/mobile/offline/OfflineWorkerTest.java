/*
 * Drives the offline-forwarding worker to two of its results against a real payments engine and
 * one stored offline row. Setup stores the row through an engine and then releases that engine, so
 * the worker has to start its own. Each test runs doWork on the runner thread while the test
 * thread watches the engine and the main looper. awaitListing must come first in each test. It
 * returns only after the worker's engine has listed the row and posted its answer to the main
 * looper, where the answer stays queued until the test idles the looper.
 */
package com.norsalio.mobile.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norsalio.mobile.AppTest;
import com.norsalio.mobile.workers.OfflineTransactionProcessingWorker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.norsalio.NorsaLioProcessor;
import app.payment.util.PaymentUtils;
import app.payment.util.TransactionFactory;
import app.transaction.MarshallerFactory;

/**
 * The forwarding worker's results: a run that the engine answers with an error is retried later; an interrupted run
 * fails and gives the payments engine back.
 */
public class OfflineWorkerTest extends AppTest {
    /**
     * One thread serves as the worker's executor and runs doWork, so shutdownNow in the interrupt
     * test reaches the run in progress.
     */
    private final ExecutorService runner = Executors.newSingleThreadExecutor();
    private OfflineTransactionProcessingWorker worker;
    private long storedId;
    /**
     * The engine instance from setup; awaitListing takes any other instance as the sign that the
     * worker has opened its own store.
     */
    private NorsaLioProcessor setUpStore;

    @Before
    public void storeOneRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        PaymentUtils.setUserId("merchant");
        TransactionFactory.initTransactionManager(context, TransactionFactory.createTransactionConfiguration(), null,
                TransactionFactory.createGatewayConfiguration(true), TransactionFactory.createGatewayOptions());
        storedId = OfflineStoreRulesTest.storeRowAt(System.currentTimeMillis());
        setUpStore = NorsaLioProcessor.getInstance();
        // Released after storing, so the worker cannot reuse the setup engine and must initialize
        // one itself.
        TransactionFactory.releaseTransactionManager();
        worker = TestWorkerBuilder.from(context, OfflineTransactionProcessingWorker.class, runner).build();
        // Runs whatever setup posted to the main looper, so each test starts with an empty queue;
        // awaitListing depends on this when it waits for the looper to stop being idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowGoneBeforeItIsForwardedMakesTheRunRetry() throws Exception {
        Future<ListenableWorker.Result> result = runner.submit(worker::doWork);
        awaitListing();
        // forwarded meanwhile (e.g. by "Process now"): the engine finds nothing under the listed id
        onWorker(() -> {
            NorsaLioProcessor.getInstance().delete(storedId);
            return null;
        });
        // The worker's engine answers on the main looper, so the test keeps idling it until doWork
        // returns; without this the future would not finish.
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(ListenableWorker.Result.retry(), result.get());
    }

    @Test
    public void interruptedRunFailsAndReleasesTheEngine() throws Exception {
        Future<ListenableWorker.Result> result = runner.submit(worker::doWork);
        awaitListing();
        // shutdownNow interrupts the runner thread inside doWork; the run must then report failure
        // and leave no transaction manager behind.
        runner.shutdownNow();
        assertEquals(ListenableWorker.Result.failure(), result.get());
        assertNull(TransactionFactory.getTransactionManager());
    }

    /**
     * Waits until the worker has opened its own store and the engine has listed the stored rows (its answer waits on
     * the main thread, which the test has not run yet).
     */
    private void awaitListing() throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, for the worker's engine to replace
        // the setup one.
        for (int i = 0; i < 250 && NorsaLioProcessor.getInstance() == setUpStore; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        // The first pass always runs. Later passes run only while the main looper is still idle,
        // so the loop ends once the engine posts its answer there, or after 250 passes.
        for (int i = 0; i < 250 && (i == 0 || shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            CountDownLatch engineIdle = new CountDownLatch(1);
            // A task queued behind the engine's pending work runs only after that work, so the
            // released latch shows that the engine executor has drained.
            MarshallerFactory.getInstance().getWorkerExecutor().execute(engineIdle::countDown);
            engineIdle.await();
            Thread.sleep(20);
        }
    }
}
