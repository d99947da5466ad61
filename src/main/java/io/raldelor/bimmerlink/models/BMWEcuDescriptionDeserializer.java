package io.raldelor.bimmerlink.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import ecu.DataDefinition;
import ecu.DescriptionData;
import ecu.StringPair;

import java.lang.reflect.Type;
import java.util.ArrayList;

// Reads an ECU description file: {"errorTexts": [...], "infoTexts": [...], "sensorValues": [...]}.
public class BMWEcuDescriptionDeserializer implements JsonDeserializer<DescriptionData> {

    @Override
    public DescriptionData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        return new DescriptionData(
                readList(object, "errorTexts", StringPair.class, context),
                readList(object, "infoTexts", StringPair.class, context),
                readList(object, "sensorValues", DataDefinition.class, context));
    }

    private static ArrayList readList(JsonObject object, String name, Type type, JsonDeserializationContext context) {
        ArrayList list = new ArrayList();
        if (!object.has(name)) {
            return list;
        }
        JsonArray array = object.getAsJsonArray(name);
        for (JsonElement element : array) {
            list.add(context.deserialize(element, type));
        }
        return list;
    }
}
