/*
 * Before each bean's initialization callbacks, passes the bean and its name to one composite
 * initializer. That initializer is loaded with class, method and field handlers for config files,
 * config values and Spring values. The bean itself is returned unchanged in both phases. Order
 * defaults to the lowest precedence and can be set from XML or @EnableConfig. The trim setting is
 * not kept here but written to the static ConfigSpringContext shared with the parsers and
 * ConfigSourceConfiguration.
 */
package com.evdaro.config.client.spring.config;

import com.evdaro.config.client.spring.initializers.ConfigAnnotatedTargetInitializer;
import com.evdaro.config.client.spring.initializers.DefaultConfigAnnotatedTargetInitializer;
import com.evdaro.config.client.spring.initializers.support.ConfigFileConfigClassInitializer;
import com.evdaro.config.client.spring.initializers.support.ConfigFileConfigFieldInitializer;
import com.evdaro.config.client.spring.initializers.support.ConfigFileConfigMethodInitializer;
import com.evdaro.config.client.spring.initializers.support.ConfigValueConfigFieldInitializer;
import com.evdaro.config.client.spring.initializers.support.ConfigValueConfigMethodInitializer;
import com.evdaro.config.client.spring.initializers.support.SpringValueConfigFieldInitializer;
import com.evdaro.config.client.spring.initializers.support.SpringValueConfigMethodInitializer;

import java.util.Arrays;
import java.util.Collections;

import javax.annotation.Nonnull;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;

/**
 * 配置注解的组件后置处理器，在组件初始化前处理类、方法和字段上的配置注解
 */
public class ConfigAnnotationBeanPostProcessor implements BeanPostProcessor, Ordered {

    /**
     * Integer.MAX_VALUE is the lowest precedence, so unless order is set this processor runs after
     * other ordered post-processors.
     */
    private int order = Integer.MAX_VALUE;

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTrimValues(boolean trimValues) {
        ConfigSpringContext.setTrimValues(trimValues);
    }

    /**
     * The instance initializer of this anonymous subclass registers every handler once, when the
     * processor is built. The handlers are therefore in place before any bean reaches
     * postProcessBeforeInitialization.
     */
    private final ConfigAnnotatedTargetInitializer initializer = new DefaultConfigAnnotatedTargetInitializer() {

        {
            initClassInitializer();

            initMethodInitializer();

            initFieldInitializer();
        }

        private void initClassInitializer() {
            this.addConfigClassInitializers(Collections.singletonList(new ConfigFileConfigClassInitializer()));
        }

        private void initMethodInitializer() {
            this.addConfigMethodInitializers(Arrays.asList(new ConfigFileConfigMethodInitializer(),
                    new ConfigValueConfigMethodInitializer(), new SpringValueConfigMethodInitializer()));
        }

        private void initFieldInitializer() {
            this.addConfigFieldInitializers(Arrays.asList(new ConfigFileConfigFieldInitializer(),
                    new ConfigValueConfigFieldInitializer(), new SpringValueConfigFieldInitializer()));
        }
    };

    @Override
    public Object postProcessBeforeInitialization(@Nonnull Object bean, @Nonnull String beanName) throws BeansException {
        // Running before initialization means annotated fields and methods are already filled when
        // the bean's own init callbacks run.
        initializer.initialize(beanName, bean);
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(@Nonnull Object bean, @Nonnull String beanName) throws BeansException {
        // No work is left for after initialization.
        return bean;
    }
}
