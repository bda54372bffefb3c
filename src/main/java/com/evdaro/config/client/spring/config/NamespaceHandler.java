/*
 * Binds this namespace's annotation-driven and config XML elements to their bean definition
 * parsers.
 */
package com.evdaro.config.client.spring.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * 命名空间处理器
 */
class NamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        registerBeanDefinitionParser("annotation-driven", new AnnotationDrivenBeanDefinitionParser());
        registerBeanDefinitionParser("config", new ConfigBeanDefinitionParser());
    }
}
