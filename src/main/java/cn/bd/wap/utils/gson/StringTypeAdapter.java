/*
 * Gson adapter for String that never yields or writes null: it reads JSON null as "" and writes a
 * null value as an empty JSON string.
 */
package cn.bd.wap.utils.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class StringTypeAdapter extends TypeAdapter<String> {
    @Override
    public String read(JsonReader jsonReader) throws IOException {
        // The null token must be consumed with nextNull so that the reader advances past it.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return "";
        } else {
            return jsonReader.nextString();
        }
    }

    @Override
    public void write(JsonWriter jsonWriter, String value) throws IOException {
        // Null and "" both produce "", so a serialized field never shows JSON null.
        if (value == null || "".equals(value)) {
            jsonWriter.value("");
            return;
        }
        jsonWriter.value(value);
    }
}
