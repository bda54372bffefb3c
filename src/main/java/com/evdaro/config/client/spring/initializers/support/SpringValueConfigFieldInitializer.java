/*
 * Registers fields that carry Spring's Value annotation so they follow the ConfigSource files. An
 * expression is used only when ConfigKeyUtils accepts it as a pattern key. It is then wrapped with
 * its bean, the bean name and a placeholder parser for the field's type, and passed to the
 * listening logic inherited from SpringValueConfigListener.
 */
package com.evdaro.config.client.spring.initializers.support;

import com.evdaro.config.client.spring.initializers.ConfigFieldInitializer;
import com.evdaro.config.client.spring.initializers.SpringFiledValue;
import com.evdaro.config.client.spring.initializers.SpringValueConfigListener;
import com.evdaro.config.client.spring.utils.ConfigKeyUtils;

import java.lang.reflect.Field;

import org.springframework.beans.factory.annotation.Value;

/**
 * 字段上的 {@link Value} 占位符随 @ConfigSource 配置文件的变化而更新
 */
public class SpringValueConfigFieldInitializer extends SpringValueConfigListener implements ConfigFieldInitializer<Value> {

    @Override
    public Class<Value> annotationType() {
        return Value.class;
    }

    @Override
    public void parseConfig(String beanName, Object bean, Class<?> clazz, Field field, Value value) {
        // Other expressions register nothing here, so changes to the ConfigSource files never
        // reach this field.
        if (!ConfigKeyUtils.isPatternConfigKey(value.value())) {
            return;
        }
        listenConfigSourceFiles(new SpringFiledValue<>(bean, beanName, field, placeholderParser(value.value(), field.getType())));
    }
}
