/*
 * Version of stored configuration as a number plus a profile, with value equality over both. The
 * two static checks decide whether a target version should replace the current one. needUpdate
 * compares only the numbers, while forceUpdate uses equals and so also reacts to a changed
 * profile.
 */
package com.evdaro.config.client.store.support;

import com.evdaro.config.client.ConfigResource;
import com.evdaro.config.client.store.StoreVersion;

import java.util.Objects;

public class DefaultStoreVersion implements StoreVersion {

    /**
     * 尚无版本, 首次检查时按客户端的 profile 向配置中心询问
     */
    public static final DefaultStoreVersion ABSENT = new DefaultStoreVersion(-1, ConfigResource.getInstance().getProfile());

    private final long version;

    private final String profile;

    public DefaultStoreVersion(long version, String profile) {
        this.version = version;
        this.profile = profile;
    }

    /**
     * 目标版本比当前版本新时需要更新
     */
    public static boolean needUpdate(StoreVersion current, StoreVersion target) {
        if (target == null) {
            return false;
        }
        // A null current always needs an update; current (5, "prod") and target (5, "test") do
        // not, because only the numbers are compared.
        return current == null || target.getVersion() > current.getVersion();
    }

    /**
     * 目标版本与当前版本不同时强制更新
     */
    public static boolean forceUpdate(StoreVersion current, StoreVersion target) {
        // For the same pair, (5, "prod") and (5, "test"), this returns true because the profiles
        // differ; a target of any other StoreVersion class never equals a DefaultStoreVersion, so
        // it always forces an update.
        return target != null && !target.equals(current);
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public String getProfile() {
        return profile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DefaultStoreVersion))
            return false;
        DefaultStoreVersion that = (DefaultStoreVersion) o;
        return version == that.version && Objects.equals(profile, that.profile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, profile);
    }

    @Override
    public String toString() {
        return "DefaultStoreVersion{" +
                "version=" + version +
                ", profile='" + profile + '\'' +
                '}';
    }
}
