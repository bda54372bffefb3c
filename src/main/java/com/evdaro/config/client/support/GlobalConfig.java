/*
 * Merges string key/value maps from a list of named config files into one static lookup and serves
 * typed reads from it. Callers set the file list, then call init, which reads each file once
 * through MapConfig, registers a change listener on it and records which keys came from which
 * file. During init, a key already held from an earlier file aborts loading with a
 * RuntimeException. Later change notifications replace that file's keys, drop the keys it no
 * longer has and clear the whole converted-value cache. Typed getters parse the raw string once
 * per key and converter, and fall back to the caller's default when the key is absent or parsing
 * fails.
 */
package com.evdaro.config.client.support;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.evdaro.common.converter.util.JsonObject;
import com.evdaro.common.converter.util.Jsons;
import com.evdaro.config.client.conf.ConfigListener;
import com.evdaro.config.client.conf.support.MapConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 全局配置可以在代码中方便的随时的使用，不需要重复的注入。底层从配置中心同步配置。<br>
 */
public class GlobalConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalConfig.class);
    /**
     * Trims each piece and drops empty ones, so " a, ,b " splits into a and b.
     */
    private static final Splitter COMMA_SPLITTER = Splitter.on(",").omitEmptyStrings().trimResults();
    private List<String> configFiles;
    /**
     * True only while init runs; the listener and addConfig read it, possibly from other threads,
     * hence volatile.
     */
    private volatile boolean isFirstLoadConfig;

    /**
     * 所有原始的字符串形式的配置项.
     */
    private static final ConcurrentMap<String, String> ALL_ORIGINAL_CONFIG = new ConcurrentHashMap<>();
    /**
     * 通知有些变化时，可以删除本次不存在的配置项
     */
    private static final ConcurrentMap<String, Set<String>> GROUP_CONFIG_KEYS = new ConcurrentHashMap<>();

    /**
     * 经过转换的配置项,这样避免重复计算
     */
    private static final Cache<String, Object> ALL_REAL_CONFIG = CacheBuilder.newBuilder().maximumSize(10000).build();

    /**
     * Shared instance; its class name becomes part of the cache key built in get, so every
     * set-typed read of a key shares one cache entry.
     */
    private static final Function<String, Set<String>> COMMA_SEPARATE_SET_VALUE_CONVERTER = new Function<String,
            Set<String>>() {
        @Override
        public Set<String> apply(String input) {
            return ImmutableSet.copyOf(COMMA_SPLITTER.split(input));
        }
    };

    private static final Function<String, List<String>> COMMA_SEPARATE_LIST_VALUE_CONVERTER = new Function<String,
            List<String>>() {
        @Override
        public List<String> apply(String input) {
            return ImmutableList.copyOf(COMMA_SPLITTER.split(input));
        }
    };

    public void setConfigFiles(List<String> configFiles) {
        // Copies the list so later changes to the caller's list do not alter which files init
        // loads; this must be called before init.
        this.configFiles = Lists.newArrayList(configFiles);
    }

    public synchronized void init() {
        // Set before loading so the duplicate-key check runs and listener callbacks fired during
        // the initial load are ignored; it is cleared afterward so later changes are applied.
        isFirstLoadConfig = true;
        LOGGER.info("global config loading begin");
        loadConfig();
        LOGGER.info("global config loading finish");
        isFirstLoadConfig = false;
    }

    private void loadConfig() {
        // One listener is shared by every file; the configName it receives picks which group of
        // keys is replaced.
        ConfigListener<Map<String, String>> mapConfigListener = (namespace, configName, conf) -> {
            LOGGER.info("detected config change...");
            // Changes during init are skipped because the loop below already adds each file's
            // current map.
            if (!isFirstLoadConfig) {
                addConfig(configName, conf);
            }
        };

        for (String fileName : configFiles) {
            MapConfig mapConfig = MapConfig.get(fileName);
            mapConfig.addListener(mapConfigListener);
            Map<String, String> configMap = mapConfig.asMap();
            // The file name doubles as the group name under which its keys are tracked.
            addConfig(fileName, configMap);
        }
    }

    private void addConfig(String configName, Map<String, String> configMap) {
        // A null map leaves this group's stored keys untouched.
        if (configMap == null) {
            return;
        }
        if (isFirstLoadConfig) {
            // Runs before this map is merged, so it only compares against keys from files loaded
            // earlier.
            checkConfig(configMap);
        }

        Set<String> lastGroupKeySet = GROUP_CONFIG_KEYS.get(configName);
        // Example: the group last held {a, b} and now holds {b, c}; a is removed, b is overwritten
        // and c is added.
        Set<String> keysToDelete = findDeleteKeys(lastGroupKeySet, configMap.keySet());
        for (String key : keysToDelete) {
            ALL_ORIGINAL_CONFIG.remove(key);
        }
        // 添加新的配置项，重复的值覆盖
        ALL_ORIGINAL_CONFIG.putAll(configMap);
        // On the first load of a group there is nothing stale to clear. On any later update the
        // whole converted cache is dropped, not just this group's keys, so every typed value is
        // re-parsed on its next read.
        if (lastGroupKeySet != null) {// 有变化才需要清理转换后的配置缓存
            ALL_REAL_CONFIG.invalidateAll();
        }
        // Stores a copy so the tracked key set does not follow later changes to the caller's map.
        GROUP_CONFIG_KEYS.put(configName, new HashSet<String>(configMap.keySet()));
    }

    private Set<String> findDeleteKeys(Set<String> lastGroupKeySet, Set<String> currentGroupKeySet) {
        // With no previous set there is nothing to delete, which is the case for every group
        // during init.
        if (lastGroupKeySet == null || lastGroupKeySet.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<String>();
        for (String lastKey : lastGroupKeySet) {
            if (!currentGroupKeySet.contains(lastKey)) {
                result.add(lastKey);
            }
        }
        return result;
    }

    private void checkConfig(Map<String, String> configMap) {
        Set<String> configKeys = configMap.keySet();
        for (String configKey : configKeys) {
            // Checking against all keys loaded so far means the same key in two files stops
            // loading instead of letting the later file win.
            if (ALL_ORIGINAL_CONFIG.containsKey(configKey)) {
                LOGGER.error("配置中包含重复的key:{}", configKey);
                throw new RuntimeException("配置中包含重复的key:" + configKey);
            }
        }
    }

    private static String getOriginalConfig(String key) {
        return ALL_ORIGINAL_CONFIG.get(key);
    }

    /**
     * Converts the raw string with valueConverter at most once per cache entry; an absent key, or
     * any exception from conversion or the cache, returns defaultValue.
     */
    public static Object get(final String key, final Function<String, ?> valueConverter, final Object defaultValue) {
        if (getOriginalConfig(key) == null) { // 默认值因调用方而异, 不缓存
            return defaultValue;
        }
        try {
            // 同一个 key 可按不同类型读取, 按转换器区分缓存
            return ALL_REAL_CONFIG.get(key + "@" + valueConverter.getClass().getName(), new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    String stringValue = getOriginalConfig(key);
                    // The key may have been removed by a concurrent change after the check above.
                    if (stringValue == null) {
                        return defaultValue;
                    }
                    return valueConverter.apply(stringValue);
                }
            });
        } catch (Throwable e) {
            // ignore
        }
        // Reached when conversion throws; for example, getInt on "abc" yields its default.
        return defaultValue;
    }

    public static Set<String> getValueSetSeparatedByComma(String key, Set<String> defaultValue) {
        // The cast holds because the converter builds an ImmutableSet and the default is returned
        // unchanged.
        return (Set<String>) get(key, COMMA_SEPARATE_SET_VALUE_CONVERTER, defaultValue);
    }

    public static List<String> getValuesSeparatedByComma(String key, List<String> defaultValue) {
        return (List<String>) get(key, COMMA_SEPARATE_LIST_VALUE_CONVERTER, defaultValue);
    }

    /**
     * a:1,b:2
     */
    public static Map<String, String> getMap(String key, Map<String, String> defaultMap) {
        // Reads the raw string without the cache, so the map is rebuilt on every call.
        String value = get(key);
        if (StringUtils.isEmpty(value)) {
            return defaultMap;
        }

        // "a:1,b:2" yields {a=1, b=2}; for a repeated key, the merge function keeps the first
        // pair.
        return Arrays.stream(value.split(",")).map(
                x -> x.split(":")).collect(Collectors.toMap(x -> x[0], x -> x[1], (v1, v2) -> v1));
    }

    public static Map<String, String> getMapByJson(String key, Map<String, String> defaultValue) {
        // A new converter instance is made per call, but its class name is stable, so cached
        // results are reused across calls.
        return (Map<String, String>) get(key, new Function<String, Map<String, String>>() {
            @Override
            public Map<String, String> apply(String input) {
                JsonObject tempMap = Jsons.toJsonObject(input);
                Map<String, String> result = new HashMap<String, String>();
                for (Object key : tempMap.keySet()) {
                    // Keys and values are both stored through toString.
                    result.put(key.toString(), tempMap.get(key).toString());
                }
                return result;
            }
        }, defaultValue);
    }

    /**
     * Returns the raw string, or null when the key is absent, with no default and no cache.
     */
    public static String get(String key) {
        return getOriginalConfig(key);
    }

    public static String get(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    /**
     * An empty string is returned as is; only a missing key gives the default.
     */
    public static String getString(String key, String defaultValue) {
        String originalConfig = getOriginalConfig(key);
        if (originalConfig != null) {
            return originalConfig;
        }
        return defaultValue;
    }

    public static int getInt(String key, int defaultValue) {
        // The int default is boxed to Integer, so the cast back works on both paths; "12x" fails
        // parsing and returns the default.
        return (Integer) get(key, new Function<String, Integer>() {
            @Override
            public Integer apply(String input) {
                return Integer.parseInt(input);
            }
        }, defaultValue);
    }

    public static float getFloat(String key, float defaultValue) {
        return (Float) get(key, new Function<String, Float>() {
            @Override
            public Float apply(String input) {
                return Float.parseFloat(input);
            }
        }, defaultValue);
    }

    public static double getDouble(String key, double defaultValue) {
        return (Double) get(key, new Function<String, Double>() {
            @Override
            public Double apply(String input) {
                return Double.parseDouble(input);
            }
        }, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return (Long) get(key, new Function<String, Long>() {
            @Override
            public Long apply(String input) {
                return Long.parseLong(input);
            }
        }, defaultValue);
    }

    /**
     * Boolean.parseBoolean never throws: any text other than "true", in any case, gives false, so
     * the default applies only when the key is missing.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        return (Boolean) get(key, new Function<String, Boolean>() {
            @Override
            public Boolean apply(String input) {
                return Boolean.parseBoolean(input);
            }
        }, defaultValue);
    }
}
