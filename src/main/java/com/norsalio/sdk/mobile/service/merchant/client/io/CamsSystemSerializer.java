/*
 * Lets Gson store CamsSystem as a bare JSON integer. serialize writes getCode, and deserialize
 * passes the integer it reads to CamsSystem.parse, so a value round-trips only where parse maps
 * each code back.
 */
package com.norsalio.sdk.mobile.service.merchant.client.io;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.CamsSystem;

import java.lang.reflect.Type;

/**
 * JSON serializer class for {@link CamsSystem}
 */

public class CamsSystemSerializer implements JsonSerializer<CamsSystem>, JsonDeserializer<CamsSystem> {

    @Override
    public CamsSystem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        // getAsInt also accepts a numeric string, so "4" reads like 4, while a JSON object or null
        // throws here.
        CamsSystem camsSystem = CamsSystem.parse(json.getAsInt());

        return camsSystem;
    }

    @Override
    public JsonElement serialize(CamsSystem src, Type typeOfSrc, JsonSerializationContext context) {

        JsonPrimitive sourceJsonValue = null;
        sourceJsonValue = new JsonPrimitive(src.getCode());

        return sourceJsonValue;
    }


}
