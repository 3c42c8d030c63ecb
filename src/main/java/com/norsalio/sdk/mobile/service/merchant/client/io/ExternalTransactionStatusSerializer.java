/*
 * Reads and writes TransactionStatus as its int value field for Gson, turning each incoming number
 * back into a status through TransactionStatus.parse.
 */
package com.norsalio.sdk.mobile.service.merchant.client.io;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;

import java.lang.reflect.Type;

/**
 * JSON serializer class for {@link TransactionStatus}
 */


public class ExternalTransactionStatusSerializer implements JsonDeserializer<TransactionStatus>, JsonSerializer<TransactionStatus> {

    @Override
    public TransactionStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        // getAsInt parses numeric strings too, so "5" becomes 5, and text that is not a number
        // throws NumberFormatException before parse sees it.
        return TransactionStatus.parse(json.getAsInt());
    }

    @Override
    public JsonElement serialize(TransactionStatus src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.value);
    }

}
