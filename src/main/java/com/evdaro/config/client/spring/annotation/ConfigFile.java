/*
 * Runtime annotation for types, methods and fields: a required value, an appName defaulting to
 * empty, and trimValues defaulting to true.
 */
package com.evdaro.config.client.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface ConfigFile {

    String appName() default "";

    String value();

    boolean trimValues() default true;
}
