/*
 * Builds a Gson instance that converts dates, byte arrays and several project contract types
 * through the serializers registered here, and optionally writes null fields. Each call starts
 * from a new builder, so callers get an independent instance with the same settings.
 */
package com.norsalio.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norsalio.sdk.mobile.service.commons.client.io.ByteArraySerializer;
import com.norsalio.sdk.mobile.service.commons.client.io.DateSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.CamsSystem;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EncryptingDeviceType;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.MobileDeviceType;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.TransactionStatus;
import com.norsalio.sdk.mobile.service.merchant.client.io.CamsSystemSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.io.EncryptingDeviceTypeSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.io.ExternalTransactionStatusSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.io.ISOCurrencyCodeSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.io.MobileDeviceTypeSerializer;

import java.util.Date;

import payment.codes.CurrencyCode;

/**
 * Json utilities.
 */
public final class JsonHelper {
    /**
     * Returns GSON object with predefined adapter for types in the project.
     *
     * @param supportNull specify if Gson should support null values
     * @return predefined GSON object
     */
    public static Gson getGson(boolean supportNull) {
        GsonBuilder builder = new GsonBuilder();
        DateSerializer dateSerializer = new DateSerializer();
        ByteArraySerializer byteArraySerializer = new ByteArraySerializer();
        MobileDeviceTypeSerializer mobileDeviceTypeSerializer = new MobileDeviceTypeSerializer();
        EncryptingDeviceTypeSerializer encryptingDeviceTypeSerializer = new EncryptingDeviceTypeSerializer();
        ExternalTransactionStatusSerializer externalTransactionStatusSerializer = new ExternalTransactionStatusSerializer();
        ISOCurrencyCodeSerializer ISOCurrencyCodeSerializer = new ISOCurrencyCodeSerializer();
        CamsSystemSerializer camsSystemSerializer = new CamsSystemSerializer();
        // registerTypeAdapter binds each serializer to that exact class, so subclasses of these
        // types fall back to Gson's default handling unless they are registered too.
        builder.registerTypeAdapter(Date.class, dateSerializer);
        builder.registerTypeAdapter(byte[].class, byteArraySerializer);
        builder.registerTypeAdapter(MobileDeviceType.class, mobileDeviceTypeSerializer);
        builder.registerTypeAdapter(EncryptingDeviceType.class, encryptingDeviceTypeSerializer);
        // TransactionStatus values go through the serializer named
        // ExternalTransactionStatusSerializer; both names must be changed together if either type
        // is replaced.
        builder.registerTypeAdapter(TransactionStatus.class, externalTransactionStatusSerializer);
        builder.registerTypeAdapter(CurrencyCode.class, ISOCurrencyCodeSerializer);
        builder.registerTypeAdapter(CamsSystem.class, camsSystemSerializer);
        // By default Gson leaves out fields whose value is null; with serializeNulls they are
        // written as JSON null, so a field set to null shows up as "field": null instead of being
        // missing.
        if (supportNull) {
            builder.serializeNulls();
        }
        // The builder is used only once, so the settings made above cannot change after the Gson
        // is created.
        return builder.create();
    }
}
