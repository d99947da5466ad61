package io.raldelor.bimmerlink.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import ecu.StringPair;

import java.lang.reflect.Type;

// Reads one fault location text: {"code": "0x2A1F", "text": "..."}.
public class BMWErrorLocationTextDeserializer implements JsonDeserializer<StringPair> {

    @Override
    public StringPair deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        return new StringPair(object.get("code").getAsString(), object.get("text").getAsString());
    }
}
