/*
 * Always imports ConfigConfiguration alone, ignoring the importing class's metadata.
 */
package com.evdaro.config.client.spring.config;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

public class ConfigConfigurationSelector implements ImportSelector {

    @Nonnull
    @Override
    public String[] selectImports(@Nonnull AnnotationMetadata importingClassMetadata) {
        return new String[]{ConfigConfiguration.class.getName()};
    }
}
