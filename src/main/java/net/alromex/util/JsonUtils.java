/*
 * Builds a fresh Gson builder that leaves HTML characters unescaped, writes NaN and infinities,
 * and adds an extra adapter factory.
 */
package net.alromex.util;

import com.google.gson.GsonBuilder;
import com.google.gson.internal.Excluder;

public class JsonUtils {
    public static GsonBuilder getCustomGsonBuilder() {

        return new GsonBuilder()
            .disableHtmlEscaping().serializeSpecialFloatingPointValues()
            .registerTypeAdapterFactory(new JsonExtraTypeAdapterFactory(Excluder.DEFAULT));

    }
}
