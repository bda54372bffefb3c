package com.evdaro.config.client.spring.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds one key of one file to a method or field. The key is named by value and the file by file.
 */
@Target({ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConfigValue {

    /**
     * 应用名
     * 默认为空，表示采用当前应用的名字。
     *
     * @return 应用名
     */
    String appName() default "";

    /**
     * 文件名
     *
     * @return 文件名
     */
    String file();

    /**
     * 配置文件的key
     *
     * @return configuration key
     */
    String value();

    /**
     * 是否trim配置项
     * 默认为true
     *
     * @return true 或者 false
     */
    boolean trimValue() default true;
}
