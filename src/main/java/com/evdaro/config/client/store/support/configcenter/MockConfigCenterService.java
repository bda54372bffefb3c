/*
 * Fakes a config center without any server, file or database: versions and content are computed
 * from the time elapsed since this instance was built. checkUpdate and longPolling return the same
 * time-based version for every key, always with the "dev" profile. loadData returns a two-line
 * properties text carrying that same number, so a poller sees a new version and new content about
 * every ten seconds.
 */
package com.evdaro.config.client.store.support.configcenter;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.config.client.store.ConfigCenterService;
import com.evdaro.config.client.store.ConfigOperatorType;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreVersion;
import com.evdaro.config.client.store.support.DefaultStoreVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = ConfigCenterService.class, name = "mock")
public class MockConfigCenterService implements ConfigCenterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MockConfigCenterService.class);

    /**
     * Construction time in milliseconds; all versions count from it, so each new instance restarts
     * at version 1.
     */
    private final long startTs;

    public MockConfigCenterService() {
        this.startTs = System.currentTimeMillis();
    }

    // the mock version advances by one every 10 seconds since startup
    @Override
    public Map<StoreKey, StoreVersion> checkUpdate(Map<StoreKey, StoreVersion> configStores) {
        Set<StoreKey> storeKeys = configStores.keySet();
        Map<StoreKey, StoreVersion> updated = new HashMap<>();
        for (StoreKey storeKey : storeKeys) {
            // Example: 25,000 ms after startup gives 25000 / 10000 + 1 = 3; the caller's version
            // and profile are ignored.
            updated.put(storeKey, new DefaultStoreVersion((System.currentTimeMillis() - startTs) / 10000 + 1, "dev"));
        }
        return updated;
    }

    @Override
    public Map<StoreKey, StoreVersion> longPolling(Map<StoreKey, StoreVersion> configStores) {
        Set<StoreKey> storeKeys = configStores.keySet();
        Map<StoreKey, StoreVersion> updated = new HashMap<>();
        for (StoreKey storeKey : storeKeys) {
            // Same computation as checkUpdate, so a long poll returns at once instead of waiting
            // for a change.
            updated.put(storeKey, new DefaultStoreVersion((System.currentTimeMillis() - startTs) / 10000 + 1, "dev"));
        }
        return updated;
    }

    @Override
    public String loadData(StoreKey key, StoreVersion version) {
        // The key and requested version are ignored; the content reflects the current time, not
        // the version asked for.
        return "name=zhangsan\nversion=" + ((System.currentTimeMillis() - startTs) / 10000 + 1);
    }

    @Override
    public void recordOperateLog(ConfigOperatorType type, StoreKey key, StoreVersion version, Throwable e) {
        LOGGER.info("MockConfigCenterService#recordOperateLog type :{}, key :{}, version:{}", type, key, version, e);
    }

}
