package com.selneto.common.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.apache.kafka.common.serialization.Deserializer;

public class JsonObjectDeserializer implements Deserializer<JsonObject> {

    private final Gson gson = new GsonBuilder().create();

    @Override
    public JsonObject deserialize(String topic, byte[] data) {
        // Bytes are decoded with the platform default charset, so this must match the charset the
        // serializer used; null data throws NullPointerException.
        return gson.fromJson(new String(data), JsonObject.class);
    }

}
