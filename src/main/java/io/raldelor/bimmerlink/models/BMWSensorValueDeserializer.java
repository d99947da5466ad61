package io.raldelor.bimmerlink.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import ecu.DataDefinition;

import java.lang.reflect.Type;

public class BMWSensorValueDeserializer implements JsonDeserializer<DataDefinition> {

    @Override
    public DataDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return new DataDefinition(json.getAsJsonObject());
    }
}
