/*
 * Value key pairing application and config name, used to cache and look up stores.
 */
package com.evdaro.config.client.store.support;

import com.evdaro.config.client.store.StoreKey;

import java.util.Objects;

public class DefaultStoreKey implements StoreKey {

    private final String application;

    private final String configName;

    public DefaultStoreKey(String application, String configName) {
        this.application = application;
        this.configName = configName;
    }

    @Override
    public String getApplication() {
        return application;
    }

    @Override
    public String getConfigName() {
        return configName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Only another DefaultStoreKey can be equal; a different StoreKey implementation with the
        // same names is not.
        if (!(o instanceof DefaultStoreKey))
            return false;
        DefaultStoreKey that = (DefaultStoreKey) o;
        return Objects.equals(getApplication(), that.getApplication()) &&
                Objects.equals(getConfigName(), that.getConfigName());
    }

    @Override
    public int hashCode() {

        // Hashes the same two fields that equals compares, so equal keys hash alike; null names
        // are handled by Objects.equals and Objects.hash.
        return Objects.hash(getApplication(), getConfigName());
    }

    @Override
    public String toString() {
        return "DefaultStoreKey{" +
                "application='" + application + '\'' +
                ", configName='" + configName + '\'' +
                '}';
    }
}
