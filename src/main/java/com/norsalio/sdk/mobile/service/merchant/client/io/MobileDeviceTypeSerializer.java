/*
 * Gives Gson a numeric form for MobileDeviceType. serialize wraps the public value field in a JSON
 * number, and deserialize passes the integer it reads to MobileDeviceType.parse, which must accept
 * each value the field can hold for data to survive a round trip.
 */
package com.norsalio.sdk.mobile.service.merchant.client.io;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.norsalio.sdk.mobile.service.merchant.client.contracts.MobileDeviceType;

import java.lang.reflect.Type;

/**
 * JSON serializer class for {@link MobileDeviceType}
 */
public class MobileDeviceTypeSerializer implements JsonSerializer<MobileDeviceType>, JsonDeserializer<MobileDeviceType> {

    @Override
    public MobileDeviceType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        // getAsInt reads "1" and 1 alike, while JSON null or an object throws before parse is
        // reached.
        MobileDeviceType mobileDeviceType = MobileDeviceType.parse(json.getAsInt());

        return mobileDeviceType;
    }

    @Override
    public JsonElement serialize(MobileDeviceType src, Type typeOfSrc, JsonSerializationContext context) {


        JsonPrimitive sourceJsonValue = null;
        sourceJsonValue = new JsonPrimitive(src.value);

        return sourceJsonValue;
    }

}
