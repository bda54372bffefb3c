/*
 * Handles @ConfigFile on a method by treating it as a setter for the whole content of one config
 * file. The parameter type is resolved once, and each load is converted to it and passed to the
 * method through SpringMethodValue. Invocation failures on later loads are logged by
 * SpringValue.onLoad.
 */
package com.evdaro.config.client.spring.initializers.support;

import com.evdaro.common.converter.AnyConverter;
import com.evdaro.common.converter.util.Types;
import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.spring.annotation.ConfigFile;
import com.evdaro.config.client.spring.initializers.ConfigMethodInitializer;
import com.evdaro.config.client.spring.initializers.SpringMethodValue;
import com.evdaro.config.client.spring.initializers.SpringValue;
import com.evdaro.config.client.spring.initializers.SpringValueConfigListener;
import com.evdaro.config.client.spring.utils.ConfigContextUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 在 Bean 的方法上添加  {@link com.evdaro.config.client.spring.annotation.ConfigFile} 注解支持
 *
 */
public class ConfigFileConfigMethodInitializer extends SpringValueConfigListener implements ConfigMethodInitializer<ConfigFile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFileConfigMethodInitializer.class);

    @Override
    public Class<ConfigFile> annotationType() {
        return ConfigFile.class;
    }

    @Override
    public void parseConfig(String beanName, Object bean, Class<?> clazz, Method method, ConfigFile configFile) {
        try {
            String appName = configFile.appName();
            String file = configFile.value();
            // Blank file names are rejected and rewrapped by the outer catch with the bean and
            // method.
            if (!StringUtils.hasText(file)) {
                throw new RuntimeException("文件名必须指定. bean: " + bean + ", method: " + method);
            }
            // 约定Setter方式注入, 方法参数只能包含一个
            Type[] parameterTypes = method.getGenericParameterTypes();
            // Only the count is checked: setConfig(Foo) passes, while a method with zero or two
            // parameters is rejected.
            if (parameterTypes.length != 1) {
                throw new RuntimeException("@Config只能应用于Bean的Setter方法, " +
                        "方法参数只能包含一个且是非基本数据类型的. bean: " + bean + ", method: " + method);
            }
            // The generic parameter type is reduced to a class relative to the scanned class, once
            // per method.
            Class<?> valueType = Types.extractClass(parameterTypes[0], clazz);
            ConfigContext context = ConfigContextUtils.parse(appName, file, configFile.trimValues());
            LOGGER.warn("bean: {}, field: {} 上发现新@ConfigFile. appName: {}, method: {}", bean, method, appName, file);
            SpringValue<Object> springMethodValue = new SpringMethodValue<>(bean, beanName, method, new SpringValue.Parser<Object>() {
                @Override
                public Object parse(String application, String name, Object value) {
                    // Each load converts the whole content, not one key, to the parameter type.
                    return AnyConverter.convert(value, valueType);
                }
            });
            listenConfigChangeEvent(context, springMethodValue);
        } catch (Throwable e) {
            throw new RuntimeException("初始化字段失败. bean: " + bean + ", method: " + method, e);
        }
    }
}
