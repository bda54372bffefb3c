/*
 * Builds a ConfigContext for an application and file, choosing the shared default feature when
 * values are trimmed and the shared untrimmed feature otherwise. Reusing these two instances keeps
 * contexts for the same file and flag equal.
 */
package com.evdaro.config.client.spring.utils;

import com.evdaro.config.client.ConfigFeature;
import com.evdaro.config.client.conf.ConfigContext;

public class ConfigContextUtils {

    /**
     * 同一文件的同一特性共用一个 ConfigFeature, 使 ConfigContext 相等, 单例配置得以共享
     */
    private static final ConfigFeature UNTRIMMED = ConfigFeature.builder().trimValue(false).build();

    public static ConfigContext parse(String appName, String file, boolean trimValues) {
        return ConfigContext.builder()
                .application(appName)
                .configName(file)
                .feature(trimValues ? ConfigFeature.DEFAULT : UNTRIMMED)
                .build();
    }
}
