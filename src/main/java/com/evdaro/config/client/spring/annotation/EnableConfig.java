package com.evdaro.config.client.spring.annotation;

import com.evdaro.config.client.spring.config.ConfigConfigurationSelector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用配置模块
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(ConfigConfigurationSelector.class)
public @interface EnableConfig {

    /**
     * 配置模块排序
     *
     * @return 数字字符串
     */
    String order() default "";
}
