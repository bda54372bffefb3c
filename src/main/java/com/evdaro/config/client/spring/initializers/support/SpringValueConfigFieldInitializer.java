package com.evdaro.config.client.spring.initializers.support;

import com.evdaro.config.client.spring.config.ConfigSpringContext;
import com.evdaro.config.client.spring.initializers.ConfigFieldInitializer;
import com.evdaro.config.client.spring.initializers.SpringFiledValue;
import com.evdaro.config.client.spring.initializers.SpringValueConfigListener;
import com.evdaro.config.client.spring.utils.ConfigKeyUtils;

import java.lang.reflect.Field;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * 字段上的 {@link Value} 占位符随 @ConfigSource 配置文件的变化而更新
 */
public class SpringValueConfigFieldInitializer extends SpringValueConfigListener implements ConfigFieldInitializer<Value> {

    @Override
    public Class<Value> annotationType() {
        return Value.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void parseConfig(String beanName, Object bean, Class<?> clazz, Field field, Value value) {
        if (!ConfigKeyUtils.isPatternConfigKey(value.value())) {
            return;
        }
        String[] keyAndDefault = ConfigKeyUtils.getPatternConfigKey(value.value()).split(":", 2); // ${key:default}
        Class<Object> type = (Class<Object>) field.getType();
        Object defaultValue = keyAndDefault.length > 1 ? DefaultConversionService.getSharedInstance().convert(keyAndDefault[1], type) : null;
        listenConfigSourceFiles(new SpringFiledValue<>(bean, beanName, field, (application, name, config) -> ConfigSpringContext.getProperty(keyAndDefault[0], type, defaultValue)));
    }
}
