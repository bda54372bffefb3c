/*
 * Binds setter-style bean methods annotated with ConfigValue to a configuration key. parseConfig
 * checks that a file is named and that the method takes one parameter, then builds the
 * ConfigContext and strips any placeholder wrapper from the key. It wraps the bean and method in a
 * SpringMethodValue whose converter picks the key out of the loaded config and turns it into the
 * parameter's type. listenConfigChangeEvent then registers it for updates.
 */
package com.evdaro.config.client.spring.initializers.support;

import com.evdaro.common.converter.AnyConverter;
import com.evdaro.common.converter.TypeReference;
import com.evdaro.common.converter.util.JsonObject;
import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.spring.annotation.ConfigValue;
import com.evdaro.config.client.spring.initializers.ConfigMethodInitializer;
import com.evdaro.config.client.spring.initializers.SpringMethodValue;
import com.evdaro.config.client.spring.initializers.SpringValue;
import com.evdaro.config.client.spring.initializers.SpringValueConfigListener;
import com.evdaro.config.client.spring.utils.ConfigContextUtils;
import com.evdaro.config.client.spring.utils.ConfigKeyUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 在 Bean 的 Setter 方法上添加 {@link com.evdaro.config.client.spring.annotation.ConfigValue} 注解支持
 */
public class ConfigValueConfigMethodInitializer extends SpringValueConfigListener implements ConfigMethodInitializer<ConfigValue> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigValueConfigMethodInitializer.class);

    @Override
    public Class<ConfigValue> annotationType() {
        return ConfigValue.class;
    }

    @Override
    public void parseConfig(String beanName, Object bean, Class<?> clazz, Method method, ConfigValue configValue) {
        try {
            String file = configValue.file();
            // A missing or blank file name is rejected before any config is loaded.
            if (!StringUtils.hasText(file)) {
                throw new RuntimeException("文件名必须指定. bean: " + bean + ", method: " + method);
            }
            // 约定Setter方式注入, 方法参数只能包含一个
            Type[] parameterTypes = method.getGenericParameterTypes();
            if (parameterTypes.length != 1) {
                throw new RuntimeException("@ConfigValue只能应用于Bean的Setter方法, 方法参数只能包含一个. bean: " + bean + ", method: " + method);
            }
            // The trim flag picks one of two shared features, so annotations on the same file and
            // flag resolve to equal contexts.
            ConfigContext context = ConfigContextUtils.parse(configValue.appName(), file, configValue.trimValue());
            // Turns "${db.url}" into "db.url"; a plain "db.url" passes through unchanged.
            String targetKey = ConfigKeyUtils.getPatternConfigKey(configValue.value());
            LOGGER.warn("bean: {}, method: {} 上发现新@ConfigValue. appName: {}, file: {}, key: {}", bean, method, context.getApplication(), context.getConfigName(), targetKey);
            SpringValue<Object> springMethodValue = new SpringMethodValue<>(bean, beanName, method, (application, name, value) ->
                    AnyConverter.convert(ConfigKeyUtils.parseConfigValue(JsonObject.toJsonObject(value), targetKey), new TypeReference<Object>() {
                        @Override
                        public Type getType() {
                            // Returning the generic parameter type keeps type arguments, so a
                            // List<Integer> setter gets integers rather than raw strings.
                            return parameterTypes[0];
                        }
                    }));
            listenConfigChangeEvent(context, springMethodValue);
        } catch (Throwable e) {
            // Validation failures above are also caught here and rethrown with the bean and method
            // attached.
            throw new RuntimeException("初始化方法失败. bean: " + bean + ", method: " + method, e);
        }
    }
}
