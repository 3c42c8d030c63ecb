/*
 * Maps CurrencyCode to its ISO 4217 numeric code in JSON. A currency travels as a number such as
 * 840 rather than a letter code, and fromNumericCode looks it up again when it is read.
 */
package com.norsalio.sdk.mobile.service.merchant.client.io;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import payment.codes.CurrencyCode;

public class ISOCurrencyCodeSerializer implements JsonSerializer<CurrencyCode>, JsonDeserializer<CurrencyCode> {

    @Override
    public CurrencyCode deserialize(final JsonElement json, final Type typeOfT,
            final JsonDeserializationContext context) {

        // A string such as "840" is also accepted, since getAsInt parses it to the int 840.
        CurrencyCode isoCurrencyCode = CurrencyCode.fromNumericCode(json.getAsInt());

        return isoCurrencyCode;
    }

    @Override
    public JsonElement serialize(final CurrencyCode src, final Type typeOfSrc,
            final JsonSerializationContext context) {
        // Writes the numeric currency number so it round-trips through fromNumericCode.
        return new JsonPrimitive(src.getNumericCode());
    }
}
