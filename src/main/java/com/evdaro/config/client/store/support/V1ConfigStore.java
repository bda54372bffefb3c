/*
 * Holds one configuration key's active version and content, and tells registered channels when the
 * file in use changes. The synchronized loadVersion first tries to fetch the requested version
 * from the config center and store it as files. If that throws, or no concrete version was asked
 * for, it falls back to the version named in the local reference file. VersionStatus records the
 * version and whether a load has finished. FileStatus decides whether the change is posted on the
 * bus, which replays the last snapshot to late registrants. Readers use getVersion and
 * getSnapshot, which see only versions whose load completed.
 */
package com.evdaro.config.client.store.support;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.evdaro.config.client.store.ConfigCenterService;
import com.evdaro.config.client.store.ConfigOperatorType;
import com.evdaro.config.client.store.ConfigStore;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreSnapshot;
import com.evdaro.config.client.store.StoreVersion;
import com.evdaro.config.client.store.channel.Channel;
import com.evdaro.config.client.store.channel.ChannelBus;
import com.evdaro.config.client.store.channel.ChannelHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V1ConfigStore implements ConfigStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(V1ConfigStore.class);

    private final ConfigCenterService configCenterService;

    /**
     * Remembers the last posted snapshot, so a channel that registers late still gets it.
     */
    private final EventChannelBus<String> bus = new EventChannelBus<>();

    /**
     * Tracks whether the reference file is a local override or a remote file. It starts null, so
     * the first update of either type is accepted.
     */
    private final FileStatus fileStatus = new FileStatus(null);

    private final StoreKey key;

    /**
     * Published copy of the loaded version, written only by VersionStatus.setLoaded, so readers
     * never see a version whose load has not finished.
     */
    private volatile StoreVersion version;

    private final VersionStatus versionStatus = new VersionStatus(null);

    /**
     * Holds at most ten snapshots keyed by version. Entries can be evicted, so getSnapshot may
     * return null even after a successful load.
     */
    private final Cache<StoreVersion, StoreSnapshot<String>> storeSnapshots = CacheBuilder.newBuilder().maximumSize(10).build();

    public V1ConfigStore(StoreKey key, ConfigCenterService configCenterService) {
        this.key = key;
        this.configCenterService = configCenterService;
    }

    @Override
    public boolean isLoaded() {
        // isDone is checked first because get() on an unset future blocks. Before the first
        // setLoaded this returns false at once.
        return versionStatus.isDone() && versionStatus.isLoaded();
    }

    @Override
    public synchronized StoreVersion loadVersion(StoreVersion version) throws IOException {
        // A failed remote load of a concrete version falls back to the local files instead of
        // throwing. Only the local path's IOException reaches the caller.
        if (version != DefaultStoreVersion.ABSENT) {
            try {
                return doLoadVersion(version);
            } catch (Exception e) {
                // 尝试走一遍本地配置流程
                LOGGER.warn("初始化尝试载入解析最高版本失败. key: {}, version: {}", key, version, e);
            }
        }
        return doLoadLocalVersion();
    }

    private StoreVersion doLoadLocalVersion() throws IOException {
        // Runs when the status can move to ABSENT, or when nothing has loaded yet, so the first
        // call always reads the local files.
        if (versionStatus.update(DefaultStoreVersion.ABSENT) || !isLoaded()) {
            File referenceFile = ConfigStoreFileUtil.getReferenceFile(key);
            StoreVersion localVersion = ConfigStoreFileUtil.readVersion(referenceFile);
            StoreSnapshot<String> snapshot = ConfigStoreFileUtil.getSnapshot(key, localVersion);
            // Uses forceUpdate, not update, so DefaultStoreVersion.forceUpdate rather than
            // needUpdate decides whether the file's version replaces the current one.
            versionStatus.forceUpdate(localVersion);
            storeSnapshots.put(localVersion, snapshot);
            FileVersion newVersion = new FileVersion(FileVersion.Type.override, localVersion);
            // Passes for a first load, a newer override, or an override replacing a remote file;
            // otherwise no one is notified, though the store is still marked loaded.
            if (fileStatus.update(newVersion)) {
                ConfigStoreFileUtil.storeReference(key, localVersion);
                bus.post(CheckedFutureSnapshot.create(snapshot.getContent(), snapshot.getVersion()));
                LOGGER.info("载入远程配置文件. key: {}, version: {}", key, localVersion);
                configCenterService.recordOperateLog(ConfigOperatorType.USE_OVERRIDE, key, localVersion, null);
                ConfigStoreFileUtil.purgeSnapshots(key, localVersion);
            }
            versionStatus.setLoaded();
        }
        return versionStatus.version();
    }

    private StoreVersion doLoadVersion(StoreVersion version) throws IOException {
        // Reloads when needUpdate accepts the requested version over the recorded one, or retries
        // when no load has finished yet.
        if (DefaultStoreVersion.needUpdate(versionStatus.version(), version) || !isLoaded()) {
            StoreSnapshot<String> storeSnapshot = loadStoreVersionSnapshot(version);
            // 用户本地的文件会被覆盖掉
            ConfigStoreFileUtil.storeSnapshot(key, storeSnapshot);
            ConfigStoreFileUtil.storeReference(key, version);
            storeSnapshots.put(version, storeSnapshot);
            // The posted snapshot comes from ConfigStoreFileUtil for the version just stored, the
            // same source the local path reads from.
            StoreSnapshot<String> snapshot = ConfigStoreFileUtil.getSnapshot(key, version);
            FileVersion newVersion = new FileVersion(FileVersion.Type.remote, version);
            // An override status would reject every remote target in FileVersion.needUpdate, so it
            // is first turned into remote ABSENT. Example: override 3 becomes remote ABSENT, then
            // remote 5 is judged by DefaultStoreVersion.needUpdate(ABSENT, 5).
            fileStatus.updateOverrideToRemote();
            if (fileStatus.update(newVersion)) {
                ConfigStoreFileUtil.storeReference(key, version);
                bus.post(CheckedFutureSnapshot.create(snapshot.getContent(), snapshot.getVersion()));
                LOGGER.info("载入远程配置文件. key: {}, version: {}", key, version);
                configCenterService.recordOperateLog(ConfigOperatorType.USE_REMOTE_FILE, key, version, null);
                ConfigStoreFileUtil.purgeSnapshots(key, version);
            }
            versionStatus.update(version); // 载入成功后才记录版本, 失败的版本下次检查时重试
            versionStatus.setLoaded();
        }
        return versionStatus.version();
    }

    private StoreSnapshot<String> loadStoreVersionSnapshot(StoreVersion version) {
        String content = configCenterService.loadData(key, version);
        return new DefaultStoreSnapshot(version, content);
    }

    @Override
    public StoreKey getKey() {
        return key;
    }

    @Override
    public StoreVersion getVersion() {
        return version;
    }

    @Override
    public StoreSnapshot<String> getSnapshot() {
        return version == null ? null : storeSnapshots.getIfPresent(version);
    }

    @Override
    public ChannelHandler<ListenableFuture<String>> register(Channel<ListenableFuture<String>> channel) {
        return bus.register(channel);
    }

    /**
     * Snapshot whose content is a future; the store builds only completed ones, through create.
     */
    private static class CheckedFutureSnapshot<T> implements StoreSnapshot<ListenableFuture<T>> {

        private final StoreVersion version;

        private final ListenableFuture<T> content;

        public CheckedFutureSnapshot(StoreVersion version, ListenableFuture<T> content) {
            this.version = version;
            this.content = content;
        }

        /**
         * Takes (content, version), the reverse of the constructor's argument order.
         */
        static <T> CheckedFutureSnapshot<T> create(T content, StoreVersion version) {
            ListenableFuture<T> future = Futures.immediateFuture(content);
            return new CheckedFutureSnapshot<>(version, future);
        }

        @Override
        public StoreVersion getVersion() {
            return version;
        }

        @Override
        public ListenableFuture<T> getContent() {
            return content;
        }

    }

    /**
     * Current version plus a future that completes with true once a load finishes. The version can
     * move before setLoaded marks the load done.
     */
    private class VersionStatus extends AbstractFuture<Boolean> {

        private final AtomicReference<StoreVersion> current;

        private VersionStatus(StoreVersion version) {
            this.current = new AtomicReference<>(version);
        }

        private boolean forceUpdate(StoreVersion target) {
            StoreVersion current = this.current.get();
            // Both checks must pass: the transition rule, then a compare-and-set against the value
            // just read. A concurrent change makes this return false without writing.
            return DefaultStoreVersion.forceUpdate(current, target) &&
                this.current.compareAndSet(current, target);
        }

        public boolean update(StoreVersion target) {
            StoreVersion current = this.current.get();
            return DefaultStoreVersion.needUpdate(current, target) &&
                this.current.compareAndSet(current, target);
        }

        public StoreVersion version() {
            return current.get();
        }

        public void setLoaded() {
            set(true);
            V1ConfigStore.this.version = version();
        }

        public boolean isLoaded() {
            try {
                // Called only after isDone is true, so get() returns at once.
                return get();
            } catch (InterruptedException | ExecutionException e) {
                return false;
            }
        }

    }

    private static class EventChannelBus<T> implements ChannelBus<ListenableFuture<T>> {

        private final EventBus eventBus = new EventBus();

        private volatile StoreSnapshot<ListenableFuture<T>> current;

        @Override
        public void post(StoreSnapshot<ListenableFuture<T>> snapshot) {
            // post and register share this lock. A concurrent registrant therefore gets each
            // snapshot exactly once, either as the replay or as the live event.
            synchronized (eventBus) {
                current = snapshot;
                eventBus.post(current);
            }
        }

        @Override
        public ChannelHandler<ListenableFuture<T>> register(Channel<ListenableFuture<T>> channel) {
            // 通过适配器注册，避免Channel自身的方法被EventBus直接调用
            ChannelAdapter<T> adapter = new ChannelAdapter<>(channel);
            synchronized (eventBus) {
                StoreSnapshot<ListenableFuture<T>> current = this.current;
                if (current != null) {
                    // The replay calls the channel directly, in the registering thread, before the
                    // adapter starts receiving live events.
                    channel.onReceive(current);
                }
                eventBus.register(adapter);
            }
            return new ChannelHandler<ListenableFuture<T>>() {

                @Override
                public void unregister() {
                    // Runs outside the lock and only removes the adapter, so the channel stops
                    // getting live events.
                    eventBus.unregister(adapter);
                }

                @Override
                public Channel<ListenableFuture<T>> channel() {
                    return channel;
                }
            };
        }
    }

    private static class ChannelAdapter<T> implements Channel<ListenableFuture<T>> {

        private final Channel<ListenableFuture<T>> channel;

        ChannelAdapter(Channel<ListenableFuture<T>> channel) {
            this.channel = channel;
        }

        @Subscribe
        @Override
        public void onReceive(StoreSnapshot<ListenableFuture<T>> snapshot) {
            channel.onReceive(snapshot);
        }
    }

    private static class FileStatus {

        private final AtomicReference<FileVersion> current;

        private FileStatus(FileVersion version) {
            current = new AtomicReference<>(version);
        }

        private boolean update(FileVersion target) {
            FileVersion current = this.current.get();
            boolean needUpdate;
            // A null status, meaning nothing was recorded yet, accepts any target. Otherwise
            // FileVersion.needUpdate decides, and a lost compare-and-set returns false.
            if (current == null) {
                needUpdate = true;
            } else {
                needUpdate = current.needUpdate(target);
            }
            return needUpdate && this.current.compareAndSet(current, target);
        }

        boolean updateOverrideToRemote() {
            FileVersion current = this.current.get();
            if (current != null && current.type == FileVersion.Type.override) {
                // Swaps the override for a remote entry at ABSENT, so the next remote target is
                // judged by the remote rule.
                this.current.compareAndSet(current, new FileVersion(FileVersion.Type.remote, DefaultStoreVersion.ABSENT));
                return true;
            } else {
                return false;
            }
        }

        public boolean isOverride() {
            FileVersion current = this.current.get();
            return current != null && current.type == FileVersion.Type.override;
        }

        private FileVersion version() {
            return current.get();
        }
    }

    private static class FileVersion {

        private final Type type;

        private final StoreVersion version;

        FileVersion(Type type, StoreVersion version) {
            this.type = type;
            this.version = version;
        }

        /**
         * From an override, only a newer override wins: override 5 to override 7 is true, to
         * remote 9 is false. From a remote, any override wins, and remote against remote uses
         * DefaultStoreVersion.needUpdate.
         */
        private boolean needUpdate(FileVersion target) {
            if (type == Type.override) {
                return target.type == Type.override && target.version.getVersion() > version.getVersion();
            } else if (target.type == Type.override) {
                return true;
            } else {
                return DefaultStoreVersion.needUpdate(version, target.version);
            }
        }

        enum Type {
            override,
            remote
        }
    }
}
