/*
 * Routes every ConfigCenterService call to the implementation named by the configcenter.service
 * setting, found through the microkernel ServiceLoader. The setting is read again on each call
 * through getTarget, so this class caches no target, and when the setting is absent the "http"
 * implementation is requested.
 */
package com.evdaro.config.client.store.support.configcenter;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.config.client.ConfigResource;
import com.evdaro.config.client.store.ConfigCenterService;
import com.evdaro.config.client.store.ConfigOperatorType;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreVersion;

import java.util.Map;

@AutoService(spi = ConfigCenterService.class, name = "*")
public class AdaptiveConfigCenterService implements ConfigCenterService {

    private final ServiceLoader<ConfigCenterService> target = ServiceLoader.load(ConfigCenterService.class);

    private final ConfigResource configResource = ConfigResource.getInstance();

    /**
     * Example: with configcenter.service=local, each method below runs the implementation
     * registered under the name "local".
     */
    private ConfigCenterService getTarget() {
        return target.get(configResource.getString("configcenter.service", "http"));
    }

    @Override
    public Map<StoreKey, StoreVersion> checkUpdate(Map<StoreKey, StoreVersion> configStores) {
        return getTarget().checkUpdate(configStores);
    }

    @Override
    public Map<StoreKey, StoreVersion> longPolling(Map<StoreKey, StoreVersion> configStores) {
        return getTarget().longPolling(configStores);
    }

    @Override
    public String loadData(StoreKey key, StoreVersion version) {
        return getTarget().loadData(key, version);
    }

    @Override
    public void recordOperateLog(ConfigOperatorType type, StoreKey key, StoreVersion version, Throwable e) {
        getTarget().recordOperateLog(type, key, version, e);
    }

}
