/*
 * Handles @ConfigFile on a field by binding it to the whole content of one config file. The field
 * type is resolved against the scanned class, and each load is converted to it and written into
 * the field by SpringFiledValue.
 */
package com.evdaro.config.client.spring.initializers.support;

import com.evdaro.common.converter.AnyConverter;
import com.evdaro.common.converter.util.Types;
import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.spring.annotation.ConfigFile;
import com.evdaro.config.client.spring.initializers.ConfigFieldInitializer;
import com.evdaro.config.client.spring.initializers.SpringFiledValue;
import com.evdaro.config.client.spring.initializers.SpringValue;
import com.evdaro.config.client.spring.initializers.SpringValueConfigListener;
import com.evdaro.config.client.spring.utils.ConfigContextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 在字段上添加 {@link com.evdaro.config.client.spring.annotation.ConfigFile} 支持
 *
 */
public class ConfigFileConfigFieldInitializer extends SpringValueConfigListener implements ConfigFieldInitializer<ConfigFile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFileConfigFieldInitializer.class);

    @Override
    public Class<ConfigFile> annotationType() {
        return ConfigFile.class;
    }

    @Override
    public void parseConfig(String beanName, Object bean, Class<?> clazz, Field field, ConfigFile configFile) {
        try {
            String appName = configFile.appName();
            String file = configFile.value();
            // Blank file names are rejected and rewrapped by the outer catch with the bean and
            // field.
            if (!StringUtils.hasText(file)) {
                throw new RuntimeException("文件名必须指定. bean: " + bean + ", field: " + field);
            }
            // Resolved once, against the class that declares the field, and reused by every later
            // load.
            Class<?> fieldType = Types.extractClass(field.getType(), clazz);
            ConfigContext context = ConfigContextUtils.parse(appName, file, configFile.trimValues());
            LOGGER.warn("bean: {}, field: {} 上发现新@ConfigFile. appName: {}, file: {}", bean, field, appName, file);
            // Only a warning: non-volatile fields are still bound, and the message asks for
            // volatile so updates stay visible.
            if (!Modifier.isVolatile(field.getModifiers())) {
                LOGGER.warn("系统检测到 bean: {}, field: {} 缺少volatile关键字, 请添加保证字段可见性", bean, field);
            }
            SpringFiledValue<Object> springFiledValue = new SpringFiledValue<>(bean, beanName, field, new SpringValue.Parser<Object>() {
                @Override
                public Object parse(String application, String name, Object value) {
                    // Each load converts the whole content, not a single key, to the field type.
                    return AnyConverter.convert(value, fieldType);
                }
            });
            listenConfigChangeEvent(context, springFiledValue);
        } catch (Throwable e) {
            throw new RuntimeException("初始化字段失败. bean: " + bean + ", field: " + field, e);
        }
    }
}
