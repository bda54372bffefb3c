/*
 * Serves configuration from local files and derives versions from the files' modification times
 * rather than from any server. checkUpdate calls checkConfigFile for each key. That method keeps
 * two per-key values shared across calls: a version counter seeded from the reference file, and
 * the last modification time seen. Each change in the file's mtime raises the version by one, so
 * callers see a new version and then call loadData, which reads the local snapshot. Long polling
 * returns at once with the same result as checkUpdate.
 */
package com.evdaro.config.client.store.support.configcenter;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.config.client.store.ConfigCenterService;
import com.evdaro.config.client.store.ConfigOperatorType;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreVersion;
import com.evdaro.config.client.store.support.ConfigStoreFileUtil;
import com.evdaro.config.client.store.support.DefaultStoreVersion;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = ConfigCenterService.class, name = "local")
public class LocalConfigCenterService implements ConfigCenterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalConfigCenterService.class);

    /**
     * Per-key version counters; the concurrent map and atomics let polling threads share them, and
     * an entry once created lasts for the life of the service.
     */
    private final Map<StoreKey, AtomicInteger> versionMap = new ConcurrentHashMap<>();

    /**
     * Last modification time seen per key, starting at 0, so the first sighting of an existing
     * file counts as a change unless lastModified reports 0.
     */
    private final Map<StoreKey, AtomicLong> lastModifiedMap = new ConcurrentHashMap<>();

    @Override
    public Map<StoreKey, StoreVersion> checkUpdate(Map<StoreKey, StoreVersion> configStores) {
        Set<StoreKey> storeKeys = configStores.keySet();
        Map<StoreKey, StoreVersion> updated = new HashMap<>();
        for (StoreKey storeKey : storeKeys) {
            StoreVersion localVersion = configStores.get(storeKey);
            updated.put(storeKey,
                    new DefaultStoreVersion(checkConfigFile(storeKey, localVersion), localVersion.getProfile()));
        }
        return updated;
    }

    /**
     * Bumps the version whenever the local file's modification time changes.
     */
    private int checkConfigFile(StoreKey storeKey, StoreVersion localVersion) {
        File localFile = ConfigStoreFileUtil.createLocalFile(storeKey, localVersion);

        // 从上次引用的版本继续编号, 避免重启后沿用旧版本号而读到旧快照
        AtomicInteger version = versionMap.computeIfAbsent(storeKey, key -> new AtomicInteger(
                (int) Math.max(0, ConfigStoreFileUtil.readVersion(ConfigStoreFileUtil.getReferenceFile(key)).getVersion())));
        // A missing file leaves the modification time untouched, so the version stays where it was
        // and no update is reported.
        if (!localFile.exists()) {
            return version.get();
        }

        long newLastModified = localFile.lastModified();
        AtomicLong oldLastModified = lastModifiedMap.computeIfAbsent(storeKey, key -> new AtomicLong(0));
        // Example: reference version 5 seeds the counter at 5; the first check finds the file with
        // a new mtime and returns 6, later checks with the same mtime return 6, and rewriting the
        // file returns 7.
        if (Objects.equals(oldLastModified.get(), newLastModified)) {
            // The entry was created above, so this yields that counter's current value.
            return versionMap.computeIfAbsent(storeKey, key -> new AtomicInteger(0)).get();
        } else {
            oldLastModified.set(newLastModified);
            return version.incrementAndGet();
        }

    }

    @Override
    public Map<StoreKey, StoreVersion> longPolling(Map<StoreKey, StoreVersion> configStores) {
        return checkUpdate(configStores);
    }

    @Override
    public String loadData(StoreKey key, StoreVersion version) {
        File localFile = ConfigStoreFileUtil.createLocalFile(key, version);
        // No file means empty content rather than an error.
        if (!localFile.exists()) {
            return "";
        }

        try {
            // Content comes from ConfigStoreFileUtil's snapshot for this key and version; I/O
            // failures reach the poller as unchecked exceptions.
            return ConfigStoreFileUtil.getLocalSnapshot(key, version).getContent();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void recordOperateLog(ConfigOperatorType type, StoreKey key, StoreVersion version, Throwable e) {
        // Only logs, and nothing is stored; SLF4J prints the trailing Throwable with its stack
        // trace.
        LOGGER.info("MockConfigCenterService#recordOperateLog type :{}, key :{}, version:{}", type, key, version, e);
    }

}
