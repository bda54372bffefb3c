/*
 * Switches the service setting to mock and expects any config name to load the fixed name and
 * version values that this center serves.
 */
package com.evdaro.config.client;

import com.evdaro.config.client.conf.support.MapConfig;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MockConfigCenterTest {

    @Test
    public void mockCenterServesNameAndVersion() {
        ConfigResource.getInstance().getTarget().put("configcenter.service", "mock");
        Map<String, String> map = MapConfig.get("anything.properties").asMap();
        assertEquals("zhangsan", map.get("name"));
        assertEquals("1", map.get("version"));
    }
}
