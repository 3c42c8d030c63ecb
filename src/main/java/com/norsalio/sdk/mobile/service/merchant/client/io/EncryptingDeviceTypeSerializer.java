/*
 * Converts EncryptingDeviceType to and from one JSON integer for Gson. The public value field is
 * written out, and EncryptingDeviceType.parse rebuilds the type when reading.
 */
package com.norsalio.sdk.mobile.service.merchant.client.io;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.EncryptingDeviceType;

import java.lang.reflect.Type;

/**
 * JSON serializer class for {@link EncryptingDeviceType}
 */
public class EncryptingDeviceTypeSerializer implements JsonDeserializer<EncryptingDeviceType>, JsonSerializer<EncryptingDeviceType> {

    @Override
    public EncryptingDeviceType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        // A numeric string such as "2" is read as 2, while non-numeric text or a JSON object fails
        // in getAsInt before parse runs.
        EncryptingDeviceType encryptingDeviceType = EncryptingDeviceType.parse(json.getAsInt());

        return encryptingDeviceType;
    }

    @Override
    public JsonElement serialize(EncryptingDeviceType src, Type typeOfSrc, JsonSerializationContext context) {

        JsonPrimitive sourceJsonValue = null;
        // Emits a JSON number, e.g. 2, not the string "2".
        sourceJsonValue = new JsonPrimitive(src.value);

        return sourceJsonValue;
    }

}
