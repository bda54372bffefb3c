/*
 * Immutable pair of a store version and the configuration text that belongs to it, with the
 * content held directly as a string.
 */
package com.evdaro.config.client.store.support;

import com.evdaro.config.client.store.StoreSnapshot;
import com.evdaro.config.client.store.StoreVersion;

public class DefaultStoreSnapshot implements StoreSnapshot<String> {

    private final StoreVersion version;

    private final String content;

    public DefaultStoreSnapshot(StoreVersion version, String content) {
        this.version = version;
        this.content = content;
    }

    @Override
    public StoreVersion getVersion() {
        return version;
    }

    @Override
    public String getContent() {
        return content;
    }
}
