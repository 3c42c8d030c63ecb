package com.norsalio.sdk.transaction;

/**
 * An interface to communicate status of the offline processing feature to the client
 *
 */
public interface OfflineProcessingListener
{
}
