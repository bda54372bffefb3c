package com.evdaro.config.client.store;

import com.evdaro.common.microkernel.extension.SPI;

/**
 * Hands out one ConfigStore per application and config name, and starts or stops the background
 * version check.
 */
@SPI("default")
public interface ConfigStoreContainer {

    /**
     * Register ConfigStore
     *
     * @param application 应用名
     * @param configName  配置名
     * @return ConfigStore
     */
    ConfigStore register(String application, String configName);

    /**
     * run configVersionCheck
     */
    void runConfigVersionCheckTask();

    /**
     * stop configVersionCheck
     */
    void stopConfigVersionCheckTask();
}
