package com.selneto.common.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.serialization.Serializer;

public class JsonObjectSerializer implements Serializer<JsonObject> {

    private final Gson gson = new GsonBuilder().create();

    @Override
    public byte[] serialize(String topic, JsonObject data) {
        // Encodes as UTF-8 to pair with the deserializer; a null object is written as the text
        // "null".
        return gson.toJson(data).getBytes(StandardCharsets.UTF_8);
    }

}
