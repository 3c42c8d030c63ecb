/*
 * Gson type adapter that turns a byte array into one JSON string with the standard
 * java.util.Base64 alphabet and padding, and decodes it back the same way.
 */
package com.norsalio.sdk.mobile.service.commons.client.io;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Base64;

/**
 * Byte arrays travel as one Base64 string instead of Gson's array of numbers.
 */
public class ByteArraySerializer implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A non-string element makes getAsString throw, and characters outside the alphabet make
        // decode throw IllegalArgumentException.
        return Base64.getDecoder().decode(json.getAsString());
    }

    @Override
    public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
        // For example, bytes 1, 2, 3 encode to "AQID".
        return new JsonPrimitive(Base64.getEncoder().encodeToString(src));
    }
}
