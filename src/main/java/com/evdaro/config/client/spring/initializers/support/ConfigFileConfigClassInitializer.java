/*
 * Handles @ConfigFile on a class by binding the whole bean to one config file. The file's content
 * is converted into the annotated class and copied onto the bean through SpringBeanValue on each
 * load whose result differs from the last one applied.
 */
package com.evdaro.config.client.spring.initializers.support;

import com.evdaro.common.converter.AnyConverter;
import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.spring.annotation.ConfigFile;
import com.evdaro.config.client.spring.initializers.ConfigClassInitializer;
import com.evdaro.config.client.spring.initializers.SpringBeanValue;
import com.evdaro.config.client.spring.initializers.SpringValue;
import com.evdaro.config.client.spring.initializers.SpringValueConfigListener;
import com.evdaro.config.client.spring.utils.ConfigContextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 在类上添加 {@link com.evdaro.config.client.spring.annotation.ConfigFile} 支持
 *
 */
public class ConfigFileConfigClassInitializer extends SpringValueConfigListener implements ConfigClassInitializer<ConfigFile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFileConfigClassInitializer.class);

    @Override
    public Class<ConfigFile> annotationType() {
        return ConfigFile.class;
    }

    @Override
    public void parseConfig(String beanName, Object bean, Class<?> clazz, ConfigFile configFile) {
        try {
            String appName = configFile.appName();
            String file = configFile.value();
            // A missing or blank file name is rejected; the outer catch rewraps it with the bean
            // and class.
            if (!StringUtils.hasText(file)) {
                throw new RuntimeException("文件名必须指定. bean: " + bean + ", clazz: " + clazz);
            }
            ConfigContext context = ConfigContextUtils.parse(appName, file, configFile.trimValues());
            LOGGER.warn("bean: {}, clazz: {} 上发现新@ConfigFile. appName: {}, class: {}", bean, clazz, appName, file);
            SpringValue<Object> springBeanValue = new SpringBeanValue<>(bean, beanName, new SpringValue.Parser<Object>() {
                @Override
                public Object parse(String application, String name, Object value) {
                    // Converts to the class where the annotation was found, which is a superclass
                    // of the bean's own class when it was found on a higher level of the
                    // hierarchy.
                    return AnyConverter.convert(value, clazz);
                }
            });
            listenConfigChangeEvent(context, springBeanValue);
        } catch (Throwable e) {
            throw new RuntimeException("初始化字段失败. bean: " + bean + ", clazz: " + clazz, e);
        }
    }
}
