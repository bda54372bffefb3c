/*
 * Loads one configuration value from a ConfigStore and keeps it current. setup registers onReceive
 * with the store; each snapshot is checked against the minimum version and its content is read.
 * The content is parsed, or replaced by the subclass default when empty, then stored in current
 * before the subclass hook and every listener run. initFuture completes with the outcome of the
 * first snapshot, and init blocks on it. onReceive and addListener share the object's lock, so a
 * listener added after a load is called at once with the current value.
 */
package com.evdaro.config.client.conf;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.evdaro.config.client.ConfigFeature;
import com.evdaro.config.client.store.ConfigStore;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreSnapshot;
import com.evdaro.config.client.store.channel.ChannelHandler;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从 ConfigStore 载入配置: 收到的每个快照经 parser 解析后成为当前值, 再通知监听者
 */
public abstract class AbstractLoadConfiguration<T> implements Configuration<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLoadConfiguration.class);

    protected final ConfigFeature feature;

    protected final ConfigParser<T> parser;

    protected final ConfigStore configStore;

    /**
     * Holds the latest successful value; a failed load leaves the previous value in place.
     */
    protected final AtomicReference<T> current = new AtomicReference<>();

    /**
     * Completes only once, with the first snapshot's value or error; every later snapshot finds it
     * done and is treated as a reload.
     */
    private final SettableFuture<T> initFuture = SettableFuture.create();

    private final List<ConfigListener<T>> listeners = new CopyOnWriteArrayList<>();

    private volatile ChannelHandler<ListenableFuture<String>> channelHandler;

    /**
     * Set after the first successful load, so addListener knows a value exists to deliver.
     */
    private volatile boolean loaded;

    protected AbstractLoadConfiguration(ConfigFeature feature, ConfigParser<T> parser, ConfigStore configStore) {
        this.feature = feature == null ? ConfigFeature.DEFAULT : feature;
        this.parser = parser;
        this.configStore = configStore;
    }

    protected ListenableFuture<T> initFuture() {
        return initFuture;
    }

    /**
     * Must be called after construction for any snapshot to reach onReceive; the returned handler
     * is kept so destroy can unregister it.
     */
    protected void setup() {
        channelHandler = configStore.register(this::onReceive);
    }

    private synchronized void onReceive(StoreSnapshot<ListenableFuture<String>> snapshot) {
        boolean first = !initFuture.isDone();
        // After the first attempt, successful or failed, further snapshots are dropped unless auto
        // reload is on.
        if (!first && !feature.isAutoReload()) {
            return;
        }
        StoreKey key = configStore.getKey();
        try {
            // A snapshot without a version counts as 0, so with a minimum version of 3 it is
            // rejected just like version 2.
            long version = snapshot.getVersion() == null ? 0 : snapshot.getVersion().getVersion();
            if (version < feature.getMinimumVersion()) {
                throw new IllegalStateException("version " + version + " is below the minimum version " + feature.getMinimumVersion());
            }
            // Blocks until the content future completes; a failed future throws here and is
            // handled like any other load error below.
            String data = snapshot.getContent().get();
            T value;
            if (data == null || data.isEmpty()) {
                if (feature.isFailOnNotExists()) {
                    throw new FileNotFoundException("config file not exists: " + key);
                }
                value = getDefault();
            } else {
                value = parser.parse(key.getApplication(), key.getConfigName(), data);
            }
            // The value is stored and onChanged runs before initFuture completes, so a caller
            // returning from init already sees the new value, and an exception from onChanged
            // fails the first load.
            current.set(value);
            loaded = true;
            onChanged();
            initFuture.set(value);
        } catch (Exception e) {
            LOGGER.warn("载入配置失败. key: {}, version: {}", key, snapshot.getVersion(), e);
            if (first) {
                initFuture.setException(e);
            }
            return;
        }
        // Listeners run outside the try, so a listener cannot turn a successful load into a
        // failure; notify catches each listener's exception so the remaining ones still run.
        for (ConfigListener<T> listener : listeners) {
            notify(listener);
        }
    }

    private void notify(ConfigListener<T> listener) {
        try {
            // Reads current at call time, so the value passed is whatever was stored most
            // recently.
            listener.onLoad(configStore.getKey().getApplication(), configStore.getKey().getConfigName(), current.get());
        } catch (Exception e) {
            LOGGER.error("配置监听器执行失败. key: {}, listener: {}", configStore.getKey(), listener, e);
        }
    }

    protected abstract void onChanged();

    protected abstract T getDefault();

    @Override
    public synchronized void addListener(ConfigListener<T> listener) {
        listeners.add(listener);
        if (loaded) {
            notify(listener);
        }
    }

    @Override
    public void removeListener(ConfigListener<T> listener) {
        listeners.remove(listener);
    }

    @Override
    public void init() throws Exception {
        // Blocks until the first snapshot is handled; a failed first load is rethrown as an
        // ExecutionException.
        initFuture.get();
    }

    @Override
    public void destroy() throws Exception {
        if (channelHandler != null) {
            channelHandler.unregister();
        }
    }
}
