/*
 * Pairs content of type T with the version it came from.
 */
package com.evdaro.config.client.store;

/**
 * 配置快照
 */
public interface StoreSnapshot<T> {

    StoreVersion getVersion();

    T getContent();
}
