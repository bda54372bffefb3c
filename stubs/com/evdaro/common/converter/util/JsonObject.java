// Stand-in for the maker's converter library: a JSON object as a map.
package com.evdaro.common.converter.util;

import com.evdaro.common.converter.AnyConverter;

import java.util.LinkedHashMap;

public class JsonObject extends LinkedHashMap<String, Object> {

    public static JsonObject toJsonObject(Object value) {
        return AnyConverter.convert(value, JsonObject.class);
    }

    public long getLongValue(String key, long defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : Long.parseLong(value.toString());
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
