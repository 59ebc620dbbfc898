package net.alromex.sgf;

import java.util.Collection;
import java.util.List;

/**
 * A class to store simple preferences and settings.
 * Each value is stored with a key.
 */
public interface SettingStorage {

    /**
     * Keys map to single values. Each getter takes the value to use when the key has nothing
     * stored.
     */
    public float getFloat(String key, float defaultValue);

    public Integer getInteger(String key, Integer defaultValue);

    public long getLong(String key, long defaultValue);

    /**
     * Getters and setters come in one pair per value type. The word-list pair stores a collection
     * of strings under one key.
     */
    public String getString(String key, String defaultValue);

    /**
     * Returns a storage space with the specified prefix prepended to all keys.
     * @param prefix
     * @return
     */
    public SettingStorage getSubStorage(String prefix);

    /**
     * Returns the value found at that location, or the defaultValue.
     * @param key
     * @param defaultValue The value to use if the value is not in the storage.
     * @return
     */
    public List<String> getWordList(String key, Collection<String> defaultValue);

    public boolean isBoolean(String key, boolean defaultValue);

    /**
     * Removes all settings that are under the key specified.
     * @param key
     */
    public void removeAll(String key);

    public void setBoolean(String key, boolean value);

    /**
     * This variant also takes a default value alongside the value being stored.
     */
    public void setBoolean(String key, boolean value, boolean defvalue);

    public void setFloat(String key, float value);

    public void setFloat(String key, float value, float defvalue);

    public void setInteger(String key, Integer value);

    public void setInteger(String key, Integer value, Integer defvalue);

    public void setLong(String key, long value);

    public void setLong(String key, long value, long defvalue);

    public void setString(String key, String value);

    public void setString(String key, String value, String defvalue);

    public void setWordList(String key, Collection<String> value);

}
