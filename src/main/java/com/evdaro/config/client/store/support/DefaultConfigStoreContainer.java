/*
 * Keeps one ConfigStore per application and config name, created on first request by the injected
 * ConfigStoreService, and keeps these stores in step with the config center. register runs a
 * blocking checkUpdate for a store not yet loaded. runConfigVersionCheckTask starts a background
 * loop that long-polls with every cached store's current version. Both paths go through reloading,
 * which hands each returned version to the store's loadVersion. storeService and
 * configCenterService must be injected before either path runs.
 */
package com.evdaro.config.client.store.support;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.config.client.store.ConfigCenterService;
import com.evdaro.config.client.store.ConfigStore;
import com.evdaro.config.client.store.ConfigStoreContainer;
import com.evdaro.config.client.store.ConfigStoreService;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreVersion;
import com.evdaro.framework.core.common.concurrent.thread.NamedThreadFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = ConfigStoreContainer.class, name = "default")
class DefaultConfigStoreContainer implements ConfigStoreContainer {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultConfigStoreContainer.class);

    /**
     * Single thread: a second runConfigVersionCheckTask call queues a loop that starts only after
     * the first ends. shutdown stops the loop at its next check without interrupting a running
     * poll.
     */
    private final ExecutorService runConfigVersionCheckExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Config-runConfigVersionCheck", true));

    @Resource(name = "v1")
    private ConfigStoreService storeService;

    @Resource(name = "*")
    private ConfigCenterService configCenterService;

    /**
     * Stores are created lazily by the loader and, with no eviction configured, stay cached;
     * polling and updateVersion only see stores already created here.
     */
    private final LoadingCache<StoreKey, ConfigStore> stores = CacheBuilder.newBuilder().build(new CacheLoader<StoreKey, ConfigStore>() {
        @Override
        public @Nonnull
        ConfigStore load(@Nonnull StoreKey key) throws Exception {
            return storeService.create(key);
        }
    });

    public DefaultConfigStoreContainer() {
    }

    @Override
    public ConfigStore register(String application, String configName) {
        StoreKey key = new DefaultStoreKey(application, configName);
        // Equal keys share one store because DefaultStoreKey defines equals and hashCode; a loader
        // failure comes back wrapped in an unchecked exception.
        ConfigStore store = stores.getUnchecked(key);
        if (!store.isLoaded()) {
            // init true uses checkUpdate rather than longPolling, so registration waits for an
            // answer; on a non-timeout error it also waits through the 5 s back-off.
            reloading(Collections.singletonMap(key, DefaultStoreVersion.ABSENT), true);
        }
        return store;
    }

    @Override
    public void runConfigVersionCheckTask() {
        runConfigVersionCheckExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each pass snapshots the cached stores' versions afresh, null becoming ABSENT, so
                // stores registered meanwhile join the next poll.
                while (!runConfigVersionCheckExecutor.isShutdown()) {
                    try {
                        Map<StoreKey, StoreVersion> references = new HashMap<>();
                        for (Map.Entry<StoreKey, ConfigStore> entry : stores.asMap().entrySet()) {
                            StoreKey key = entry.getKey();
                            ConfigStore value = entry.getValue();
                            references.put(key, value.getVersion() == null ? DefaultStoreVersion.ABSENT : value.getVersion());
                        }
                        reloading(references, false);
                        Thread.sleep(5000L); // 5s
                    } catch (Throwable e) {
                        try {
                            // A failure in a pass waits 10 s before logging and looping again; an
                            // interrupt here is logged and the loop continues.
                            Thread.sleep(10000);
                        } catch (InterruptedException e1) {
                            LOGGER.warn("Config#runConfigVersionCheckTask Interrupted", e1);
                        }
                        LOGGER.error("Config#runConfigVersionCheckTask任务出现异常", e);
                    }
                }
            }
        });

    }

    @Override
    public void stopConfigVersionCheckTask() {
        runConfigVersionCheckExecutor.shutdown();
    }

    private void reloading(Map<StoreKey, StoreVersion> references, boolean init) {
        if (references.isEmpty()) {
            return;
        }
        Map<StoreKey, StoreVersion> remoteReferences;
        try {
            if (init) { // 如果是初始化, 就强制拉取最新的.
                remoteReferences = configCenterService.checkUpdate(references);
            } else {
                remoteReferences = configCenterService.longPolling(references);
                if (remoteReferences != null && !remoteReferences.isEmpty()) { // 记录有服务器通知的日志
                    LOGGER.info("long poll notify. remoteReferences: {}", remoteReferences);
                }
            }
        } catch (Throwable e) {
            // The whole cause chain is searched, so a wrapped TimeoutException still ends the call
            // quietly, without touching any store or backing off.
            List<Throwable> causalChain = Throwables.getCausalChain(e);
            for (Throwable throwable : causalChain) {
                if (throwable instanceof TimeoutException) { // 超时
                    // 连接ConfigServer超时
                    LOGGER.debug("连接Config server检查最新版本超时", e);
                    return;
                }
            }

            // Other failures hand each store the version it sent, which is ABSENT for a store
            // being registered, and then back off 5 s.
            for (Map.Entry<StoreKey, StoreVersion> entry : references.entrySet()) {
                updateVersion(entry.getKey(), entry.getValue());
            }

            // 退避
            try {
                long backOff = 5000;
                LOGGER.warn("Config client长轮询ConfigServer异常 ,{} Millis 后重连Server. ", backOff, e);
                Thread.sleep(backOff);
            } catch (InterruptedException e1) {
                LOGGER.warn("Config#reloading Interrupted", e1);
            }
            return;
        }
        // 按服务器返回的版本更新
        if (remoteReferences != null) {
            // Iterates the requested keys, not the response, so keys the server omits get a null
            // version and extra keys in the response are ignored.
            for (Map.Entry<StoreKey, StoreVersion> entry : references.entrySet()) {
                StoreKey key = entry.getKey();
                StoreVersion remoteVersion = remoteReferences.get(key);
                updateVersion(key, remoteVersion);
            }
        }
    }

    private void updateVersion(StoreKey key, StoreVersion version) {
        // getIfPresent never creates a store; load failures are logged per key so the remaining
        // keys still update.
        ConfigStore store = stores.getIfPresent(key);
        if (store != null) {
            try {
                store.loadVersion(version);
            } catch (Exception e) {
                LOGGER.warn("文件载入失败: meta: {}, version: {}", key, version, e);
            }
        }
    }
}
