/*
 * Static state shared by the parsers, post-processors and initializers: the Spring environment,
 * the trim flag and the growing list of config source files. Being static, it is shared by every
 * application context in the same class loader. The property getters work only after
 * ConfigSourceConfiguration has stored the environment.
 */
package com.evdaro.config.client.spring.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.core.env.Environment;

public class ConfigSpringContext {
    private static Environment environment;

    private static boolean trimValues = true;

    private static final List<String> CONFIG_SOURCE_FILES = new ArrayList<>();

    static void addConfigSources(String[] files) {
        // Appends in order and keeps duplicates; callers filter already-loaded files.
        CONFIG_SOURCE_FILES.addAll(Arrays.asList(files));
    }

    static void setEnvironment(Environment environment) {
        ConfigSpringContext.environment = environment;
    }

    public static boolean isTrimValues() {
        return trimValues;
    }

    public static void setTrimValues(boolean trimValues) {
        ConfigSpringContext.trimValues = trimValues;
    }

    public static List<String> getConfigSourceFiles() {
        // A read-only view of the live list, so it shows later additions.
        return Collections.unmodifiableList(CONFIG_SOURCE_FILES);
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
        // Throws until setEnvironment has been called by ConfigSourceConfiguration.
        if (environment == null) {
            throw new RuntimeException("environment not set.");
        }
        return environment.getProperty(key, targetType, defaultValue);
    }

    public static String getProperty(String key) {
        if (environment == null) {
            throw new RuntimeException("environment not set.");
        }
        return environment.getProperty(key);
    }
}
