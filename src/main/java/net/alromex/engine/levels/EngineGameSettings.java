/*
 * Keeps engine options separately for each color in two maps that are created on first use. Color
 * 2 maps to "W" and every other color maps to "B". The getters return null until a setting exists
 * for that color, so callers must handle null rather than an empty map.
 */
package net.alromex.engine.levels;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import net.alromex.util.NoObfuscation;

/**
 * Level specific engine settings.
 */
@Data
public class EngineGameSettings implements NoObfuscation {

    // White and Black options
    Map<String, Map<String, Object>> engineSettings;

    public void addEngineSetting(int color, String key, Object value) {
        if (engineSettings == null) {
            engineSettings = new HashMap<>();
        }
        // Color 2 is white, anything else black.
        String cKey = color == 2 ? "W" : "B";
        if (engineSettings.get(cKey) == null) {
            engineSettings.put(cKey, new HashMap<>());
        }
        engineSettings.get(cKey).put(key, value);
    }

    public <T> T getEngineSetting(int color, String key) {
        Map<String, Object> settings = getEngineSettings(color);
        if (settings == null) {
            return null;
        }
        // The cast to T is unchecked, so a type mismatch surfaces as a ClassCastException where
        // the caller uses the value.
        return (T) settings.get(key);
    }

    public Map<String, Object> getEngineSettings(int color) {
        if (engineSettings == null) {
            return null;
        }
        String cKey = color == 2 ? "W" : "B";
        return engineSettings.get(cKey);
    }
}
