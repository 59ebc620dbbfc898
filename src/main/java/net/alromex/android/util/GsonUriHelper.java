/*
 * Lets Gson write Uri values as their string form and read them back with Uri.parse.
 */
package net.alromex.android.util;

import android.net.Uri;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonUriHelper {

    /**
     * Register a gson builder with a Uri type adapter to serialise Uri to String and back.
     *
     * @param gsonBuilder gson builder
     * @return the parameter
     */
    public static GsonBuilder registerUriAdapter(GsonBuilder gsonBuilder) {
        // Hierarchy registration makes the adapter cover the concrete Uri subclasses as well, not
        // just the abstract type. The same builder is returned for chaining.
        gsonBuilder.registerTypeHierarchyAdapter(Uri.class, new UriToStringTypeAdapter()).create();
        return gsonBuilder;
    }

    /**
     * Serialising and then deserialising goes through toString and Uri.parse, so a value survives
     * as its string form.
     */
    private static class UriToStringTypeAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return Uri.parse(json.getAsString());
        }

        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }
}
