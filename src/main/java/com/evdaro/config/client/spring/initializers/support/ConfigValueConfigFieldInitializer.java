/*
 * Handles @ConfigValue on a field by binding it to one key inside a config file. It resolves the
 * key, subscribes a SpringFiledValue to the file, and on each load reads the key's text from the
 * content and converts it to the field's generic type.
 */
package com.evdaro.config.client.spring.initializers.support;

import com.evdaro.common.converter.AnyConverter;
import com.evdaro.common.converter.TypeReference;
import com.evdaro.common.converter.util.JsonObject;
import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.spring.annotation.ConfigValue;
import com.evdaro.config.client.spring.initializers.ConfigFieldInitializer;
import com.evdaro.config.client.spring.initializers.SpringFiledValue;
import com.evdaro.config.client.spring.initializers.SpringValue;
import com.evdaro.config.client.spring.initializers.SpringValueConfigListener;
import com.evdaro.config.client.spring.utils.ConfigContextUtils;
import com.evdaro.config.client.spring.utils.ConfigKeyUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 在字段上添加 {@link com.evdaro.config.client.spring.annotation.ConfigValue} 注解支持
 *
 */
public class ConfigValueConfigFieldInitializer extends SpringValueConfigListener implements ConfigFieldInitializer<ConfigValue> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigValueConfigFieldInitializer.class);

    @Override
    public Class<ConfigValue> annotationType() {
        return ConfigValue.class;
    }

    @Override
    public void parseConfig(String beanName, Object bean, Class<?> clazz, Field field, ConfigValue configValue) {
        try {
            String appName = configValue.appName();
            String file = configValue.file();
            String key = configValue.value();
            // The file is required; a blank one is rejected and rewrapped by the outer catch.
            if (!StringUtils.hasText(file)) {
                throw new RuntimeException("文件名必须指定. bean: " + bean + ", field: " + field);
            }
            // Without an explicit key the field name is used: a field named timeout reads key
            // "timeout".
            if (!StringUtils.hasText(key)) {
                key = field.getName();
            }
            ConfigContext context = ConfigContextUtils.parse(appName, file, configValue.trimValue());
            // Computed once here and captured by the parser, so every load reads the same key.
            String targetKey = ConfigKeyUtils.getPatternConfigKey(key);
            LOGGER.warn("bean: {}, field: {} 上发现新@ConfigValue. appName: {}, file: {}, key: {}", bean, field, context.getApplication(), context.getConfigName(), targetKey);
            // Only logs; non-volatile fields are still bound.
            scanUnVolatileFields(bean, field);
            SpringValue<Object> springFiledValue = new SpringFiledValue<>(bean, beanName, field, new SpringValue.Parser<Object>() {
                @Override
                public Object parse(String application, String name, Object value) {
                    // The content is wrapped as a JsonObject and the key's value taken as a
                    // string, with the same steps whatever the file type.
                    String parseConfigValue = ConfigKeyUtils.parseConfigValue(JsonObject.toJsonObject(value), targetKey);
                    // The anonymous TypeReference returns the field's generic type, so type
                    // arguments such as those of List<Integer> reach the converter, not just the
                    // raw class.
                    return AnyConverter.convert(parseConfigValue, new TypeReference<Object>() {
                        @Override
                        public Type getType() {
                            return field.getGenericType();
                        }
                    });
                }
            });
            listenConfigChangeEvent(context, springFiledValue);
        } catch (Throwable e) {
            throw new RuntimeException("初始化字段失败. bean: " + bean + ", field: " + field, e);
        }
    }

    private void scanUnVolatileFields(Object bean, Field field) {
        if (!Modifier.isVolatile(field.getModifiers())) {
            LOGGER.warn("系统检测到 bean: {}, field: {} 缺少volatile关键字, 请添加保证字段可见性", bean, field);
        }
    }

}
