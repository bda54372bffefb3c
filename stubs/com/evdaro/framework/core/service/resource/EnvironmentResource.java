// Stand-in for the maker's framework: the environment's settings, read from JVM system properties.
package com.evdaro.framework.core.service.resource;

public class EnvironmentResource {

    public String getString(String key) {
        return System.getProperty(key);
    }

    public String getActiveProfile() {
        return System.getProperty("evdaro.profile");
    }
}
