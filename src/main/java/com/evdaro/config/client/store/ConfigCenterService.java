/*
 * Contract for talking to the config center: checkUpdate and longPolling take the client's current
 * version per key and return versions, loadData fetches one version's content, and
 * recordOperateLog records an operation's outcome.
 */
package com.evdaro.config.client.store;

import com.evdaro.common.microkernel.extension.SPI;

import java.util.Map;

@SPI
public interface ConfigCenterService {

    /**
     * version check
     */
    Map<StoreKey, StoreVersion> checkUpdate(Map<StoreKey, StoreVersion> references);

    /**
     * long polling
     */
    Map<StoreKey, StoreVersion> longPolling(Map<StoreKey, StoreVersion> references);

    /**
     * loadData
     */
    String loadData(StoreKey key, StoreVersion version);

    /**
     * 记录操作日志
     */
    void recordOperateLog(final ConfigOperatorType operatorType, final StoreKey key, final StoreVersion version, Throwable exception);

}
