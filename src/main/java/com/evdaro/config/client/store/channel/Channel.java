package com.evdaro.config.client.store.channel;

import com.evdaro.config.client.store.StoreSnapshot;

/**
 * 接收配置快照的通道
 *
 */
public interface Channel<T> {

    /**
     * 加载配置通知
     *
     * @param snapshot 配置快照
     */
    void onReceive(StoreSnapshot<T> snapshot);
}
