/*
 * Identifies one configuration by application name and configuration name.
 */
package com.evdaro.config.client.store;

/**
 * 每个配置文件的唯一标识
 */
public interface StoreKey {

    String getApplication();

    String getConfigName();
}
