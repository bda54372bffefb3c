package com.evdaro.config.client.store.channel;

import com.evdaro.config.client.store.StoreSnapshot;

/**
 * 向订阅接口广播事件. 它与匹配的订阅者一起广播. 集成这个接口, 可以在多个订阅者中广播事件, 而不知道它们之间的任何细节, 它们的分离提供了高品质的关联.
 *
 */
public interface ChannelBus<T> {

    /**
     * 注册订阅者
     */
    ChannelHandler<T> register(Channel<T> channel);

    /**
     * 发布事件
     *
     * @param snapshot   事件内容
     */
    void post(StoreSnapshot<T> snapshot);
}
