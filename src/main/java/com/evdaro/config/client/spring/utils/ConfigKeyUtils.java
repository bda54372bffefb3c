/*
 * Helpers for configuration keys: stripping a ${...} wrapper from a key and looking a key up in
 * loaded config, first as a flat name, then as a dotted path.
 */
package com.evdaro.config.client.spring.utils;

import com.evdaro.common.converter.AnyConverter;
import com.evdaro.common.converter.util.JsonObject;

import java.util.Map;

public class ConfigKeyUtils {

    private static final String PLACEHOLDER_PREFIX = "${";

    private static final String PLACEHOLDER_SUFFIX = "}";

    public static boolean isPatternConfigKey(String key) {
        return key.startsWith(PLACEHOLDER_PREFIX) && key.endsWith(PLACEHOLDER_SUFFIX);
    }

    /**
     * ${key} 形式时取出其中的 key, 否则原样返回
     */
    public static String getPatternConfigKey(String key) {
        if (isPatternConfigKey(key)) {
            // For "${a.b}" this takes characters 2 to length-1, giving "a.b"; "${}" gives an empty
            // key.
            return key.substring(PLACEHOLDER_PREFIX.length(), key.length() - PLACEHOLDER_SUFFIX.length());
        }
        return key;
    }

    /**
     * 取 key 对应的值; 没有时按 a.b.c 的路径在嵌套的对象中查找. Map 与 List 以 JSON 文本返回, 不存在时返回 null
     */
    public static String parseConfigValue(JsonObject config, String key) {
        Object value = config.get(key);
        if (value == null && key.contains(".")) {
            Object node = config;
            // With {"a": {"b": 1}} and key "a.b", the walk goes config → {"b": 1} → 1; any segment
            // that is not a Map makes the result null.
            for (String name : key.split("\\.")) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
            }
            value = node;
        }
        return AnyConverter.convert(value, String.class);
    }
}
