/*
 * Because it carries @Import, Spring imports ConfigSourceConfigurationSelector whenever it
 * processes a configuration class with this annotation. RUNTIME retention keeps files and
 * trimValues readable there.
 */
package com.evdaro.config.client.spring.annotation;

import com.evdaro.config.client.spring.config.ConfigSourceConfigurationSelector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 添加至Bean类，表述在Bean解析时动态的注入配置文件。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(ConfigSourceConfigurationSelector.class)
public @interface ConfigSource {
    /**
     * 配置文件列表。
     *
     * @return 文件列表，如aaa.json、bbb.properties等。
     */
    String[] files();

    /**
     * Defaults to true, the same default as ConfigFile and ConfigFeature trimming.
     */
    boolean trimValues() default true;
}
