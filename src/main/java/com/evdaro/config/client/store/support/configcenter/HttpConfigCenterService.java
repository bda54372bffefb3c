package com.evdaro.config.client.store.support.configcenter;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.config.client.store.ConfigCenterService;
import com.evdaro.config.client.store.ConfigOperatorType;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreVersion;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = ConfigCenterService.class, name = "http")
public class HttpConfigCenterService implements ConfigCenterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpConfigCenterService.class);

    @Override
    public Map<StoreKey, StoreVersion> checkUpdate(Map<StoreKey, StoreVersion> configStores) {
        return new HashMap<>();
    }

    @Override
    public Map<StoreKey, StoreVersion> longPolling(Map<StoreKey, StoreVersion> configStores) {
        return new HashMap<>();
    }

    @Override
    public String loadData(StoreKey key, StoreVersion version) {
        // fixed placeholder content
        return "test=1";
    }

    @Override
    public void recordOperateLog(ConfigOperatorType type, StoreKey key, StoreVersion version, Throwable e) {
        LOGGER.info("HttpConfigCenterService#recordOperateLog type :{}, key :{}, version:{}", type, key, version, e);
    }

}
