/*
 * Checks where ConfigResource takes the application, profile and server addresses from. With no
 * system properties set it expects the settings file values demo and dev and no address. When the
 * three framework properties are set, their values win.
 */
package com.evdaro.config.client;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ConfigResourceTest {

    /**
     * Clears the three properties after each test so the next new ConfigResource sees only the
     * settings file again.
     */
    @After
    public void clearFramework() {
        System.clearProperty("evdaro.app.name");
        System.clearProperty("evdaro.profile");
        System.clearProperty("server.configCenterUrl");
    }

    @Test
    public void settingsComeFromConfigSettingFile() {
        ConfigResource resource = new ConfigResource();
        assertEquals("demo", resource.getApplication());
        assertEquals("dev", resource.getProfile());
        assertNull(resource.getString(ConfigResource.DEFAULT_SERVER_ADDRESSES_KEY));
    }

    @Test
    public void frameworkEnvironmentWinsWhenPresent() {
        System.setProperty("evdaro.app.name", "framework-app");
        System.setProperty("evdaro.profile", "prod");
        System.setProperty("server.configCenterUrl", "http://127.0.0.1:8081");
        ConfigResource resource = new ConfigResource();
        assertEquals("framework-app", resource.getApplication());
        assertEquals("prod", resource.getProfile());
        assertEquals("http://127.0.0.1:8081", resource.getString(ConfigResource.DEFAULT_SERVER_ADDRESSES_KEY));
    }
}
