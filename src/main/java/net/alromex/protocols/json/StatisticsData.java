/*
 * Statistics event in which each field exists under a long and a short name. The getters prefer
 * the long name and fall back to the short one. The builder adds alias methods that set the same
 * fields.
 */
package net.alromex.protocols.json;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;
import lombok.ToString;
import net.alromex.util.NoObfuscation;

@Getter
@Setter
@ToString
@Builder(toBuilder = true)
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class StatisticsData implements NoObfuscation {
    private final String system;
    private final String sys;


    private final String event;
    private final String ev;

    /**
     * timestamp is the preferred value; ts is used only when timestamp is null.
     */
    private Long timestamp;

    private Long ts;

    @Singular
    private Map<String, Object> params;
    @Singular
    private Map<String, Object> ds;

    public String getSystem() { return system!=null?system:sys; }
    public String getEvent() { return event!=null?event:ev; }

    /**
     * Returns 0 when neither timestamp nor ts is set.
     */
    public long getTimestamp() {
        if (timestamp != null) return timestamp;
        if (ts != null) return ts;
        return 0L;
    }

    /**
     * Writes only ts, so a timestamp that is already set still wins: with timestamp 5,
     * setTimestamp(9) leaves getTimestamp at 5.
     */
    public void setTimestamp(long timestamp) {
        ts = timestamp;
    }

    /**
     * Only Number values are returned; a String such as "12" yields defaultValue.
     */
    public Number getNumber(String name, Long defaultValue) {
        Object value = params != null ? params.get(name) : null;
        if (value == null || !(value instanceof Number)) {
            return defaultValue;
        }
        return (Number)value;
    }

    /**
     * Any non-null value is returned as its toString text.
     */
    public String getString(String name, String defaultValue) {
        Object value = params != null ? params.get(name) : null;
        if (value == null) {
            return defaultValue;
        }
        return  value.toString();
    }

    /**
     * Lombok fills in the rest; these are the other names the callers give the same fields.
     */
    public static class StatisticsDataBuilder {
        /**
         * category and type both set system, so whichever is called last wins.
         */
        public StatisticsDataBuilder category(String category) { return system(category); }
        public StatisticsDataBuilder type(String type) { return system(type); }
        public StatisticsDataBuilder setSystemAlias(String system) { return system(system); }
        public StatisticsDataBuilder action(String action) { return event(action); }
        public StatisticsDataBuilder setEventAlias(String event) { return event(event); }
        public StatisticsDataBuilder value(String key, Object value) { return param(key, value); }
        public StatisticsDataBuilder addParam(String key, Object value) { return param(key, value); }
    }

}
