/*
 * Contract for handlers of one method annotation type, called with the bean, the scanned class,
 * the method and its annotation.
 */
package com.evdaro.config.client.spring.initializers;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * 针对 Bean方法 上的注解
 *
 */
public interface ConfigMethodInitializer<A extends Annotation> {

    Class<A> annotationType();

    void parseConfig(String beanName, Object bean, Class<?> clazz, Method method, A annotation);

}
