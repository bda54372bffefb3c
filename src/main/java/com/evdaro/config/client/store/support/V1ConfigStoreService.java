/*
 * Registers a factory under the name "v1" for the ConfigStoreService interface through
 * AutoService. It creates a new V1ConfigStore for each key, all sharing the injected
 * ConfigCenterService.
 */
package com.evdaro.config.client.store.support;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.config.client.store.ConfigCenterService;
import com.evdaro.config.client.store.ConfigStore;
import com.evdaro.config.client.store.ConfigStoreService;
import com.evdaro.config.client.store.StoreKey;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = ConfigStoreService.class, name = "v1")
class V1ConfigStoreService implements ConfigStoreService {

    private static final Logger LOGGER = LoggerFactory.getLogger(V1ConfigStoreService.class);

    /**
     * Filled by injection; create passes whatever is here, null if injection has not yet run.
     */
    @Resource(name = "*")
    private ConfigCenterService configCenterService;

    @Override
    public ConfigStore create(StoreKey key) {
        return new V1ConfigStore(key, configCenterService);
    }
}
