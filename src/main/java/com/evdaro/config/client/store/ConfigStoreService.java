package com.evdaro.config.client.store;

import com.evdaro.common.microkernel.extension.Adaptive;
import com.evdaro.common.microkernel.extension.SPI;

/**
 * Creates a ConfigStore for a key; the default extension name is v1.
 */
@SPI("v1")
public interface ConfigStoreService {

    /**
     * 创建 ConfigStore
     *
     * @param key key
     * @return ConfigStore
     */
    @Adaptive
    ConfigStore create(StoreKey key);
}
