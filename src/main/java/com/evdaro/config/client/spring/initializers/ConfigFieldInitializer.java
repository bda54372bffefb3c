/*
 * Contract for handlers of one field annotation type, called with the bean, the scanned class, the
 * field and its annotation.
 */
package com.evdaro.config.client.spring.initializers;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * 针对 Bean 字段上的注解
 *
 */
public interface ConfigFieldInitializer<A extends Annotation> {

    Class<A> annotationType();

    void parseConfig(String beanName, Object bean, Class<?> clazz, Field field, A annotation);

}
