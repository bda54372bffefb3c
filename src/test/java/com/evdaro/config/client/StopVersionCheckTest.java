/*
 * Checks that stopping the default container's version check freezes configs already loaded, so a
 * rewritten file is still read as the old value 12 seconds later.
 */
package com.evdaro.config.client;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.config.client.conf.support.MapConfig;
import com.evdaro.config.client.store.ConfigStoreContainer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StopVersionCheckTest {

    @Test(timeout = 60_000)
    public void stoppedVersionCheckNoLongerReloads() throws Exception {
        StoreFiles.write("stopped.properties", "k=1");
        MapConfig config = MapConfig.get("stopped.properties");
        assertEquals("1", config.asMap().get("k"));

        ServiceLoader.load(ConfigStoreContainer.class).getDefault().stopConfigVersionCheckTask();
        StoreFiles.write("stopped.properties", "k=2");
        // StoreFiles notes that the check runs every 5 seconds, so 12 seconds covers two runs that
        // would otherwise have applied k=2.
        Thread.sleep(12_000); // more than two check periods
        assertEquals("1", config.asMap().get("k"));

        // a file registered now still loads at once, without the background check
        StoreFiles.write("registered-after-stop.properties", "k=3");
        assertEquals("3", MapConfig.get("registered-after-stop.properties").asMap().get("k"));
    }
}
