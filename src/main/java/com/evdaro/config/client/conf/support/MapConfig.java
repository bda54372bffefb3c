/*
 * Reads properties-format text into an unmodifiable map. Instances come from the default
 * ConfigLoader, which supplies the store and feature; create then calls setup so snapshots start
 * flowing. When the feature is a singleton, instances are cached per ConfigContext, so equal
 * application, file and feature share one loaded map. Otherwise every get call builds and
 * registers a fresh instance.
 */
package com.evdaro.config.client.conf.support;

import com.google.common.util.concurrent.Futures;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.config.client.ConfigFeature;
import com.evdaro.config.client.conf.AbstractLoadConfiguration;
import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.conf.ConfigLoader;
import com.evdaro.config.client.store.ConfigStore;

import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * properties 格式的配置文件, 以不可修改的 Map 形式提供
 */
public class MapConfig extends AbstractLoadConfiguration<Map<String, String>> {

    private final static ConfigLoader loader = ServiceLoader.load(ConfigLoader.class).getDefault();

    private static final ConcurrentMap<ConfigContext, MapConfig> SINGLETONS = new ConcurrentHashMap<>();

    private MapConfig(ConfigFeature feature, ConfigStore fileStore) {
        // The parser ignores application and file name and trims values only when the feature asks
        // for it.
        super(feature, (application, configName, data) -> parse(data, feature.isTrimValue()), fileStore);
    }

    private static Map<String, String> parse(String data, boolean trimValue) throws Exception {
        Properties properties = new Properties();
        // Properties already strips leading whitespace from values but keeps trailing spaces, so
        // the line "a = 1  " yields "1  ", which trimming reduces to "1".
        properties.load(new StringReader(data));
        // Keeps the iteration order of stringPropertyNames, which is not necessarily the order of
        // the file.
        Map<String, String> map = new LinkedHashMap<>();
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name);
            map.put(name, trimValue ? value.trim() : value);
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    protected void onChanged() {

    }

    @Override
    protected Map<String, String> getDefault() {
        // Used when the file is missing or empty and failOnNotExists is off.
        return Collections.emptyMap();
    }

    public Map<String, String> asMap() {
        // Blocks until the first load; if it failed, Guava rethrows the error unchecked instead of
        // returning a value.
        Futures.getUnchecked(initFuture());
        // Returns the latest map, which auto reload may have replaced since the first load.
        return current.get();
    }

    public static MapConfig get(String application, String configName, ConfigFeature feature) {
        ConfigFeature configFeature = feature == null ? ConfigFeature.DEFAULT : feature;
        ConfigContext context = ConfigContext.builder().application(application).configName(configName).feature(configFeature).build();
        if (!configFeature.isSingleton()) {
            return create(context);
        }
        // computeIfAbsent runs create at most once per equal context, so concurrent callers
        // receive the same instance.
        return SINGLETONS.computeIfAbsent(context, MapConfig::create);
    }

    public static MapConfig get(String configName, ConfigFeature feature) {
        return get(null, configName, feature);
    }

    public static MapConfig get(String configName) {
        return get(null, configName, null);
    }

    private static MapConfig create(ConfigContext context) {
        // The cast relies on the factory lambda below being what produces the result; setup runs
        // before the instance is returned or cached.
        return (MapConfig) loader.load(context, (fileStore, feature) -> {
            MapConfig mapConfig = new MapConfig(feature, fileStore);
            mapConfig.setup();
            return mapConfig;
        });
    }
}
