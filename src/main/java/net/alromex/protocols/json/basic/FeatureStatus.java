/*
 * Keeps named feature settings in a map that is created lazily. Lookups and removals on a missing
 * map do nothing, while getFeatures and addFeature create a HashMap first.
 */
package net.alromex.protocols.json.basic;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import net.alromex.util.NoObfuscation;

@Data
public class FeatureStatus implements NoObfuscation {

    Map<String, FeatureSettings> features;

    /**
     * Returns null both for an unknown name and while no map exists yet.
     */
    public FeatureSettings getFeature(String name) {
        return features == null ? null : features.get(name);
    }

    public Map<String,FeatureSettings> getFeatures() {
        if (features == null)
            features = new HashMap<>();
        return features;
    }

    public void removeFeature(String name) {
        if (features == null)
            return;
        features.remove(name);
    }

    public void addFeature(String name, FeatureSettings settings) {
        // Adding a name that already exists replaces its settings.
        getFeatures().put(name, settings);
    }
}
