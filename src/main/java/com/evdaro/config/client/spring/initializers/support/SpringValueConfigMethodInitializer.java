/*
 * Does for setters what the field initializer does for fields. A Value expression that
 * ConfigKeyUtils accepts as a pattern key is wrapped with the bean, the bean name, the method and
 * a placeholder parser typed to the setter's single parameter. The result goes to the inherited
 * listenConfigSourceFiles.
 */
package com.evdaro.config.client.spring.initializers.support;

import com.evdaro.config.client.spring.initializers.ConfigMethodInitializer;
import com.evdaro.config.client.spring.initializers.SpringMethodValue;
import com.evdaro.config.client.spring.initializers.SpringValueConfigListener;
import com.evdaro.config.client.spring.utils.ConfigKeyUtils;

import java.lang.reflect.Method;

import org.springframework.beans.factory.annotation.Value;

/**
 * Setter 方法上的 {@link Value} 占位符随 @ConfigSource 配置文件的变化而更新
 */
public class SpringValueConfigMethodInitializer extends SpringValueConfigListener implements ConfigMethodInitializer<Value> {

    @Override
    public Class<Value> annotationType() {
        return Value.class;
    }

    @Override
    public void parseConfig(String beanName, Object bean, Class<?> clazz, Method method, Value value) {
        // A method with zero or several parameters is skipped, which also keeps the index 0 lookup
        // on the next line in range.
        if (!ConfigKeyUtils.isPatternConfigKey(value.value()) || method.getParameterCount() != 1) {
            return;
        }
        listenConfigSourceFiles(new SpringMethodValue<>(bean, beanName, method, placeholderParser(value.value(), method.getParameterTypes()[0])));
    }
}
