/*
 * Exposes a MapConfig to Spring's environment by answering every lookup, test and name listing
 * from the map returned by asMap.
 */
package com.evdaro.config.client.spring.config;

import com.evdaro.config.client.conf.support.MapConfig;

import javax.annotation.Nonnull;

import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

public class MapConfigPropertySource extends EnumerablePropertySource<MapConfig> {

    public MapConfigPropertySource(String name, MapConfig source) {
        super(name, source);
    }

    @Nullable
    @Override
    public Object getProperty(@Nonnull String name) {
        // Returns null for an unknown name, which lets the environment fall through to the next
        // source.
        return source.asMap().get(name);
    }

    @Override
    public boolean containsProperty(@Nonnull String name) {
        return source.asMap().containsKey(name);
    }

    @Nonnull
    @Override
    public String[] getPropertyNames() {
        return StringUtils.toStringArray(source.asMap().keySet());
    }
}
