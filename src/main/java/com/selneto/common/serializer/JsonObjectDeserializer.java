package com.selneto.common.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.serialization.Deserializer;

public class JsonObjectDeserializer implements Deserializer<JsonObject> {

    private final Gson gson = new GsonBuilder().create();

    @Override
    public JsonObject deserialize(String topic, byte[] data) {
        // Bytes are decoded as UTF-8, the charset the serializer uses; null data throws
        // NullPointerException.
        return gson.fromJson(new String(data, StandardCharsets.UTF_8), JsonObject.class);
    }

}
