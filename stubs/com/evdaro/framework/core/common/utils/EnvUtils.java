// Stand-in for the maker's framework: its environment, read from JVM system properties.
// evdaro.app.name names the application (and means that the framework is present),
// evdaro.profile is the active profile, evdaro.store the common store directory.
package com.evdaro.framework.core.common.utils;

import com.evdaro.framework.core.service.resource.EnvironmentResource;

import java.io.File;

public class EnvUtils {

    public static final String APP_NAME_PROPERTY = "evdaro.app.name";

    private static final EnvironmentResource ENVIRONMENT_RESOURCE = new EnvironmentResource();

    public static boolean hasServiceManager() {
        return System.getProperty(APP_NAME_PROPERTY) != null;
    }

    public static EnvironmentResource getEnvironmentResource() {
        return ENVIRONMENT_RESOURCE;
    }

    public static File getCommonStore() {
        return new File(System.getProperty("evdaro.store", System.getProperty("user.home") + "/.evdaro/store"));
    }
}
