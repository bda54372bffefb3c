/*
 * One configuration's local state: whether it is loaded, its key and current version, and its
 * content snapshot. loadVersion switches it to a given version, and register subscribes a channel
 * that receives ListenableFuture<String> snapshots.
 */
package com.evdaro.config.client.store;

import com.google.common.util.concurrent.ListenableFuture;
import com.evdaro.config.client.store.channel.Channel;
import com.evdaro.config.client.store.channel.ChannelHandler;

public interface ConfigStore {

    /**
     * 是否已经加载配置.
     */
    boolean isLoaded();

    /**
     * 切换到指定版本
     */
    StoreVersion loadVersion(StoreVersion version) throws Exception;

    /**
     * key
     */
    StoreKey getKey();

    /**
     * 获取当前版本
     */
    StoreVersion getVersion();

    /**
     * 获取内容快照
     */
    StoreSnapshot<String> getSnapshot();

    /**
     * channel
     */
    ChannelHandler<ListenableFuture<String>> register(Channel<ListenableFuture<String>> channel);
}
