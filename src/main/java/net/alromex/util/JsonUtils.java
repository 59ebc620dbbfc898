package net.alromex.util;

import lib.json.config.JsonConfigBuilder;

import com.google.gson.internal.Excluder;

public class JsonUtils {
    /**
     * Returns a builder with both feature sets and the extra type adapter factory registered.
     */
    public static JsonConfigBuilder getCustomGsonBuilder() {

        return new JsonConfigBuilder()
            .enableBaseFeature().enableExtraFeature()
            .addTypeAdapterFactory(new JsonExtraTypeAdapterFactory(Excluder.b));

    }
}
