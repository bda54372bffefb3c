/*
 * Always imports ConfigSourceConfiguration alone, ignoring the importing class's metadata.
 */
package com.evdaro.config.client.spring.config;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

public class ConfigSourceConfigurationSelector implements ImportSelector {

    @Override
    public @Nonnull String[] selectImports(@Nonnull AnnotationMetadata importingClassMetadata) {
        return new String[]{ConfigSourceConfiguration.class.getName()};
    }
}
