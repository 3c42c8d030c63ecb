/*
 * Receives the outcome of processing the fetched transactions and forwards it to the worker's
 * ResultListener, held by the SafRetrievalCallback this was built with.
 */
package com.norsalio.mobile.workers;

import com.norsalio.sdk.transaction.utils.LogHelper;
import com.norvivan.payments.library.domain.TransactionResponse;

import java.util.List;

import app.callback.ResponseCallback;

import app.entities.SafTransaction;

import errors.ErrorMessage;

class ProcessingCallback implements ResponseCallback {
  final SafRetrievalCallback safRetrievalCallback;

  ProcessingCallback(SafRetrievalCallback safRetrievalCallback) {
    this.safRetrievalCallback = safRetrievalCallback;
  }

  @Override
  public void onResult(ErrorMessage processingResult) {
    safRetrievalCallback.listener.onFinished(true, processingResult.getMessage());
  }

  @Override
  public void onSafTransactionsRetrieved(List<SafTransaction> obfuscatedSafTransactions) {
    // no op
  }

  @Override
  public void onProcessingCompleted(List<TransactionResponse> responses) {

    LogHelper.write(SafRetrievalCallback.getTag(safRetrievalCallback), "onProcessingCompleted() called with responses->%s", responses);

    // notify listener
    safRetrievalCallback.listener.onResults(responses);
  }
}
