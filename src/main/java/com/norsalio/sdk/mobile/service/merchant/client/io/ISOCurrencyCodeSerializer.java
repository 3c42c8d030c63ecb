package com.norsalio.sdk.mobile.service.merchant.client.io;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.ISOCurrencyCode;

import java.lang.reflect.Type;

public class ISOCurrencyCodeSerializer implements JsonSerializer<ISOCurrencyCode>, JsonDeserializer<ISOCurrencyCode> {

    @Override
    public ISOCurrencyCode deserialize(final JsonElement json, final Type typeOfT,
            final JsonDeserializationContext context) {

        // The currency travels as its numeric code, in the style of ISO 4217 numeric codes such as
        // 840, not as a letter code.
        ISOCurrencyCode isoCurrencyCode = ISOCurrencyCode.find(json.getAsInt());

        return isoCurrencyCode;
    }

    @Override
    public JsonElement serialize(final ISOCurrencyCode src, final Type typeOfSrc,
            final JsonSerializationContext context) {
        // Writes the numeric currency number so it round-trips through find.
        return new JsonPrimitive(src.getCurrencyNumber());
    }
}
