/*
 * Contract for handlers of one class-level annotation type: annotationType picks the annotation,
 * and parseConfig receives each match.
 */
package com.evdaro.config.client.spring.initializers;

import java.lang.annotation.Annotation;

/**
 * 针对类级别上的注解
 *
 */
public interface ConfigClassInitializer<A extends Annotation> {

    Class<A> annotationType();

    void parseConfig(String beanName, Object bean, Class<?> clazz, A annotation);

}
