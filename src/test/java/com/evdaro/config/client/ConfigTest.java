/*
 * Exercises MapConfig, which parses a properties file into a map, and TypedConfig, which runs a
 * caller-supplied parser over the raw text. The files are written into the local store for
 * application demo. Each test loads a file through get, rewrites it and polls with
 * StoreFiles.await until the background check delivers the new content. ConfigFeature switches
 * trimming, missing-file failure, reloading, minimum version and instance sharing.
 */
package com.evdaro.config.client;

import com.evdaro.config.client.conf.ConfigListener;
import com.evdaro.config.client.conf.support.MapConfig;
import com.evdaro.config.client.conf.support.TypedConfig;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigTest {

    @Test
    public void mapConfigLoadsTrimmedValuesAndTellsListenersOfChanges() throws Exception {
        StoreFiles.write("map.properties", "a = 1  \nb=two\t\n");
        MapConfig config = MapConfig.get("map.properties");
        // Keys and values come back trimmed, so "a = 1  " gives a=1; with trimValue(false) the
        // value keeps its two trailing spaces.
        assertEquals(Map.of("a", "1", "b", "two"), config.asMap());
        assertEquals("1  ", MapConfig.get("map.properties", ConfigFeature.builder().trimValue(false).build()).asMap().get("a"));

        AtomicReference<String> told = new AtomicReference<>();
        // Adding a listener calls it at once with the current map, so told is already set when the
        // next line checks it.
        config.addListener((application, configName, map) -> told.set(application + "/" + configName + "/" + map));
        assertEquals("demo/map.properties/{a=1, b=two}", told.get());

        StoreFiles.write("map.properties", "a=3\n");
        // The rewrite drops key b, so the expected map holds only a=3; await gives the reload up
        // to 20 seconds.
        assertTrue(StoreFiles.await(() -> "demo/map.properties/{a=3}".equals(told.get())));
        assertEquals(Map.of("a", "3"), config.asMap());
    }

    @Test
    public void typedConfigParsesWithTheCallersParser() throws Exception {
        StoreFiles.write("typed.txt", "hello");
        // The parser returns the text length, so "hello" gives 5 and later "hello world" gives 11.
        TypedConfig<Integer> config = TypedConfig.get("typed.txt", (application, configName, data) -> data.length());
        assertEquals(Integer.valueOf(5), config.initConfig());

        AtomicReference<Integer> told = new AtomicReference<>();
        ConfigListener<Integer> listener = (application, configName, length) -> told.set(length);
        config.addListener(listener);
        StoreFiles.write("typed.txt", "hello world");
        assertTrue(StoreFiles.await(() -> Integer.valueOf(11).equals(told.get())));

        // After removal, the reload to "bye" still reaches initConfig as 3, while the listener
        // keeps its last value 11.
        config.removeListener(listener);
        StoreFiles.write("typed.txt", "bye");
        assertTrue(StoreFiles.await(() -> Integer.valueOf(3).equals(config.initConfig())));
        assertEquals(Integer.valueOf(11), told.get());
    }

    @Test
    public void missingFileFailsUnlessFailOnNotExistsIsOff() {
        try {
            MapConfig.get("missing.properties").asMap();
            fail("a missing file must fail");
        } catch (RuntimeException expected) {
        }
        try {
            TypedConfig.get("missing.txt", TypedConfig.STRING_PARSER).initConfig();
            fail("a missing file must fail");
        } catch (RuntimeException expected) {
        }
        // With failure switched off, a missing file reads as an empty map for MapConfig and as
        // null for TypedConfig.
        ConfigFeature lenient = ConfigFeature.builder().setFailOnNotExists(false).build();
        assertEquals(Map.of(), MapConfig.get("missing.properties", lenient).asMap());
        assertNull(TypedConfig.get("missing.txt", lenient, TypedConfig.STRING_PARSER).initConfig());
    }

    @Test
    public void autoReloadOffKeepsTheFirstValue() throws Exception {
        StoreFiles.write("fixed.properties", "k=1");
        // Both configs read the same file; only the one with reloading on is expected to pick up
        // k=2.
        MapConfig fixed = MapConfig.get("fixed.properties", ConfigFeature.builder().autoReload(false).build());
        MapConfig reloading = MapConfig.get("fixed.properties");
        StoreFiles.write("fixed.properties", "k=2");
        assertTrue(StoreFiles.await(() -> "2".equals(reloading.asMap().get("k"))));
        assertEquals("1", fixed.asMap().get("k"));
    }

    @Test
    public void versionBelowTheMinimumIsNotApplied() throws Exception {
        StoreFiles.write("minimum.properties", "k=1");
        // The version the local center gives this file is expected to fall below 1000, so loading
        // must throw.
        MapConfig config = MapConfig.get("minimum.properties", ConfigFeature.builder().minimumVersion(1000).build());
        try {
            config.asMap();
            fail("a version below the minimum must not load");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void singletonFeatureSharesOneInstancePerContext() throws Exception {
        StoreFiles.write("single.properties", "k=1");
        assertSame(MapConfig.get("single.properties"), MapConfig.get("single.properties"));
        ConfigFeature notSingleton = ConfigFeature.builder().singleton(false).build();
        // Equal default features return one shared instance, while singleton(false) gives a new
        // one on each call.
        assertNotSame(MapConfig.get("single.properties", notSingleton), MapConfig.get("single.properties", notSingleton));
    }
}
