/*
 * Base for the annotation handlers: it subscribes a SpringValue to a config file and builds
 * placeholder parsers. The file extension selects how content is loaded and typed; each
 * subscription goes through adapter, and the content is requested right after the listener is
 * added.
 */
package com.evdaro.config.client.spring.initializers;

import com.evdaro.common.converter.AnyConverter;
import com.evdaro.common.converter.TypeReference;
import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.conf.ConfigListener;
import com.evdaro.config.client.conf.ConfigParser;
import com.evdaro.config.client.conf.support.MapConfig;
import com.evdaro.config.client.conf.support.TypedConfig;
import com.evdaro.config.client.spring.config.ConfigSpringContext;
import com.evdaro.config.client.spring.utils.ConfigContextUtils;
import com.evdaro.config.client.spring.utils.ConfigKeyUtils;

import java.util.Map;

import org.springframework.core.convert.support.DefaultConversionService;

public abstract class SpringValueConfigListener {

    protected void listenConfigChangeEvent(ConfigContext context, SpringValue<Object> springValue) {
        String application = context.getApplication();
        String file = context.getConfigName();
        // Matching is by case-sensitive suffix: "app.properties" uses a MapConfig, "app.json" a
        // map parsed from JSON, "app.txt" the raw text, while "app.yml" or "APP.JSON" fall through
        // to the exception.
        if (file.endsWith(".properties")) {
            MapConfig config = MapConfig.get(application, context.getConfigName(), context.getFeature());
            config.addListener(adapter(springValue));
            config.asMap();
            return;
        }
        if (file.endsWith(".json")) {
            TypedConfig<Map<String, Object>> config = TypedConfig.get(application, context.getConfigName(), context.getFeature(), new ConfigParser<Map<String, Object>>() {
                @Override
                public Map<String, Object> parse(String application, String name, String data) throws Exception {
                    return AnyConverter.convert(data, TypeReference.mapType(String.class, Object.class));
                }
            });
            config.addListener(adapter(springValue));
            config.initConfig();
            return;
        }
        if (file.endsWith(".txt")) {
            TypedConfig<String> config = TypedConfig.get(application, context.getConfigName(), context.getFeature(), new ConfigParser<String>() {
                @Override
                public String parse(String application, String name, String data) throws Exception {
                    return data;
                }
            });
            config.addListener(adapter(springValue));
            config.initConfig();
            return;
        }
        throw new IllegalArgumentException("not support config file type : " + file);
    }

    /**
     * 监听 @ConfigSource 的每个配置文件
     */
    protected void listenConfigSourceFiles(SpringValue<Object> springValue) {
        // The same SpringValue is subscribed to every source file, with a null application name
        // and the global trim setting, so a load of any of them re-runs its parser.
        for (String file : ConfigSpringContext.getConfigSourceFiles()) {
            listenConfigChangeEvent(ConfigContextUtils.parse(null, file, ConfigSpringContext.isTrimValues()), springValue);
        }
    }

    /**
     * ${key:default} 占位符的值: 取 Spring 环境中 key 的值, 没有时取转换为 type 的默认值
     */
    protected <V> SpringValue.Parser<Object> placeholderParser(String placeholder, Class<V> type) {
        // Example: if the extracted key is "timeout:30", the split gives key "timeout" and default
        // "30"; the limit of 2 keeps any later colons in the default, and with no colon the
        // default is null.
        String[] keyAndDefault = ConfigKeyUtils.getPatternConfigKey(placeholder).split(":", 2);
        // The default is converted to type once, when the parser is built, so a default that
        // cannot be converted fails here rather than on a load.
        V defaultValue = keyAndDefault.length > 1 ? DefaultConversionService.getSharedInstance().convert(keyAndDefault[1], type) : null;
        // The incoming file content is ignored; each load just re-reads the key from the Spring
        // environment.
        return (application, name, config) -> ConfigSpringContext.getProperty(keyAndDefault[0], type, defaultValue);
    }

    @SuppressWarnings("unchecked")
    private <T> ConfigListener<T> adapter(SpringValue<Object> springValue) {
        return new ConfigListener<T>() {
            @Override
            public void onLoad(String application, String name, T value) {
                springValue.onLoad(application, name, value);
            }
        };
    }

}
