/*
 * Imported through @EnableConfig via ConfigConfigurationSelector. It captures the importing
 * class's @EnableConfig attributes and exposes a ConfigAnnotationBeanPostProcessor bean. Spring
 * calls setImportMetadata before the @Bean method, which needs those attributes. Only order is
 * applied; trim is left to ConfigSpringContext.
 */
package com.evdaro.config.client.spring.config;

import com.evdaro.config.client.spring.annotation.EnableConfig;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ImportAware;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class ConfigConfiguration implements ImportAware {

    protected AnnotationAttributes enableConfig;

    @Override
    public void setImportMetadata(@Nonnull AnnotationMetadata importMetadata) {
        this.enableConfig = AnnotationAttributes.fromMap(
                importMetadata.getAnnotationAttributes(EnableConfig.class.getName(), false));
        // Fails fast when this class is imported by a class without @EnableConfig.
        if (this.enableConfig == null) {
            throw new IllegalArgumentException(
                    "@EnableConfig is not present on importing class " + importMetadata.getClassName());
        }
    }

    @Bean
    public ConfigAnnotationBeanPostProcessor configAnnotationBeanPostProcessor() {
        Assert.notNull(this.enableConfig, "@EnableConfig annotation metadata was not injected");
        ConfigAnnotationBeanPostProcessor bpp = new ConfigAnnotationBeanPostProcessor();
        // An empty order keeps the processor's default of Integer.MAX_VALUE. "5" becomes order 5,
        // and non-numeric text throws NumberFormatException.
        String order = this.enableConfig.getString("order");
        if (StringUtils.hasLength(order)) {
            bpp.setOrder(Integer.parseInt(order));
        }
        return bpp;
    }

}
