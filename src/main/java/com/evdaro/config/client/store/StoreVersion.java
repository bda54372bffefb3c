package com.evdaro.config.client.store;

/**
 * 配置内容的版本(配置可以没有版本)
 */
public interface StoreVersion {

    /**
     * version
     *
     * @return version
     */
    long getVersion();

    /**
     * profile
     *
     * @return profile
     */
    String getProfile();
}
