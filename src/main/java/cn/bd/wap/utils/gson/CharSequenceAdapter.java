/*
 * Gson deserializer that turns any JSON element into a CharSequence by taking its string form, and
 * turns a missing element into an empty string.
 */
package cn.bd.wap.utils.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class CharSequenceAdapter implements JsonDeserializer<CharSequence> {

    @Override
    public CharSequence deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext jdc) throws JsonParseException {
        // A null element yields "" instead of null. Objects and arrays make getAsString throw, so
        // only primitive values convert.
        if (jsonElement != null) {
            return jsonElement.getAsString();
        } else {
            return "";
        }
    }
}
