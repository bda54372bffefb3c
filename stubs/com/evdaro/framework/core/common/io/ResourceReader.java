// Stand-in for the maker's framework: a properties file read from a Spring Resource into a mutable map.
package com.evdaro.framework.core.common.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class ResourceReader {

    private final Map<String, String> target = new HashMap<>();

    public ResourceReader(Resource resource, boolean ignoreResourceNotFound) {
        if (!resource.exists() && ignoreResourceNotFound) {
            return;
        }
        try {
            PropertiesLoaderUtils.loadProperties(resource).forEach((key, value) -> target.put((String) key, (String) value));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + resource, e);
        }
    }

    public String getString(String key) {
        return target.get(key);
    }

    public String getString(String key, String defaultValue) {
        return target.getOrDefault(key, defaultValue);
    }

    public Map<String, String> getTarget() {
        return target;
    }
}
