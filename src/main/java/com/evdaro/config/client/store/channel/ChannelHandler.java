package com.evdaro.config.client.store.channel;

/**
 * 注册订阅者后返回的句柄, 可用于注销订阅者.
 *
 */
public interface ChannelHandler<T> {

    /**
     * 去注册
     */
    void unregister();

    /**
     * 获取通道
     *
     * @return Channel
     */
    Channel<T> channel();
}
