/*
 * Checks the static getters of GlobalConfig after one instance is given two properties files and
 * initialised. Each key is read from whichever file holds it, and values are converted to int,
 * long, boolean, lists, sets and maps. Defaults fill absent keys, and a rewritten file replaces
 * its keys rather than merging them.
 */
package com.evdaro.config.client;

import com.evdaro.config.client.support.GlobalConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GlobalConfigTest {

    @Test
    public void typedGettersOverTwoFilesFollowChanges() throws Exception {
        // The values are picked to test conversion: size needs a long, and hosts and tags hold a
        // duplicate a with spaces around b.
        StoreFiles.write("global-a.properties", "port=8080\nsize=12345678901\nenabled=true\nhosts=a, b,a\ntags=a, b,a\nold=1\n");
        StoreFiles.write("global-b.properties", "pairs=a:1,b:2\njson={\"x\":1,\"y\":\"z\"}\n");
        GlobalConfig globalConfig = new GlobalConfig();
        globalConfig.setConfigFiles(Arrays.asList("global-a.properties", "global-b.properties"));
        globalConfig.init();

        assertEquals(8080, GlobalConfig.getInt("port", 0));
        assertEquals(12345678901L, GlobalConfig.getLong("size", 0));
        assertTrue(GlobalConfig.getBoolean("enabled", false));
        // The list keeps order and the duplicate while the set drops it, and both trim the spaces;
        // the JSON number 1 comes back as the string "1".
        assertEquals(List.of("a", "b", "a"), GlobalConfig.getValuesSeparatedByComma("hosts", null));
        assertEquals(Set.of("a", "b"), GlobalConfig.getValueSetSeparatedByComma("tags", null));
        assertEquals(Map.of("a", "1", "b", "2"), GlobalConfig.getMap("pairs", null));
        assertEquals(Map.of("x", "1", "y", "z"), GlobalConfig.getMapByJson("json", null));
        assertEquals("none", GlobalConfig.get("absent", "none"));
        // Two different defaults for the same absent key show that a default is not remembered
        // between calls.
        assertEquals(7, GlobalConfig.getInt("absent", 7));
        assertEquals(8, GlobalConfig.getInt("absent", 8));
        assertEquals(8080L, GlobalConfig.getLong("port", 0));

        // The new file holds only port, so old turns null and enabled falls back to its default
        // false.
        StoreFiles.write("global-a.properties", "port=9090\n");
        assertTrue(StoreFiles.await(() -> GlobalConfig.getInt("port", 0) == 9090));
        assertNull(GlobalConfig.get("old"));
        assertFalse(GlobalConfig.getBoolean("enabled", false));
    }

    @Test
    public void keyInTwoFilesFailsInit() throws Exception {
        StoreFiles.write("dup-a.properties", "dup.key=1\n");
        StoreFiles.write("dup-b.properties", "dup.key=2\n");
        GlobalConfig globalConfig = new GlobalConfig();
        globalConfig.setConfigFiles(Arrays.asList("dup-a.properties", "dup-b.properties"));
        try {
            globalConfig.init();
            fail("a key in two files must fail init()");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("dup.key"));
        }
    }
}
