/*
 * Tests V1ConfigStore directly with a center built on LocalConfigCenterService, whose loadData
 * returns k=<version> or throws while a flag says the center is down. The tests cover when a newer
 * version counts as an update and what a successful load leaves on disk. They also cover how a
 * failed load falls back to the last stored snapshot and later recovers, and how old snapshots are
 * removed.
 */
package com.evdaro.config.client.store;

import com.google.common.util.concurrent.Futures;
import com.evdaro.config.client.store.support.ConfigStoreFileUtil;
import com.evdaro.config.client.store.support.DefaultStoreKey;
import com.evdaro.config.client.store.support.DefaultStoreVersion;
import com.evdaro.config.client.store.support.V1ConfigStore;
import com.evdaro.config.client.store.support.configcenter.LocalConfigCenterService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigStoreTest {

    /**
     * The nanoTime suffix gives each test instance its own config name, so snapshot and reference
     * files left by other tests or earlier runs cannot be picked up.
     */
    private final StoreKey key = new DefaultStoreKey("demo", "store-" + System.nanoTime() + ".properties");

    /** A center that serves "k=<version>" for every version, or fails every load while it is down. */
    private static ConfigCenterService center(BooleanSupplier down) {
        return new LocalConfigCenterService() {
            @Override
            public String loadData(StoreKey key, StoreVersion version) {
                if (down.getAsBoolean()) {
                    throw new IllegalStateException("config center is down");
                }
                return "k=" + version.getVersion();
            }
        };
    }

    private static StoreVersion version(long version) {
        return new DefaultStoreVersion(version, "dev");
    }

    /**
     * An update is needed only for a non-null target strictly newer than the current version, and
     * a null current version counts as needing one.
     */
    @Test
    public void needUpdateOnlyForANewerTarget() {
        assertTrue(DefaultStoreVersion.needUpdate(null, version(1)));
        assertTrue(DefaultStoreVersion.needUpdate(version(1), version(2)));
        assertFalse(DefaultStoreVersion.needUpdate(version(2), version(2)));
        assertFalse(DefaultStoreVersion.needUpdate(version(2), version(1)));
        assertFalse(DefaultStoreVersion.needUpdate(version(1), null));
    }

    @Test
    public void loadedVersionWritesSnapshotAndReference() throws Exception {
        V1ConfigStore store = new V1ConfigStore(key, center(() -> false));
        store.loadVersion(version(3));
        assertTrue(store.isLoaded());
        assertEquals("k=3", store.getSnapshot().getContent());
        assertTrue(ConfigStoreFileUtil.hasSnapshot(key, version(3)));
        // The reference file records which version is current, here 3.
        assertEquals(version(3), ConfigStoreFileUtil.readVersion(ConfigStoreFileUtil.getReferenceFile(key)));
    }

    @Test
    public void failingCenterFallsBackToTheStoredSnapshot() throws Exception {
        // A first store loads version 1 so that a snapshot exists on disk before the center goes
        // down.
        new V1ConfigStore(key, center(() -> false)).loadVersion(version(1));

        AtomicBoolean down = new AtomicBoolean(true);
        V1ConfigStore store = new V1ConfigStore(key, center(down::get));
        AtomicReference<String> received = new AtomicReference<>();
        store.register(snapshot -> received.set(snapshot.getVersion().getVersion() + ":" + Futures.getUnchecked(snapshot.getContent())));
        // Loading 2 fails, so the listener receives the stored version 1 and the store reports
        // version 1 as current.
        store.loadVersion(version(2));
        assertTrue(store.isLoaded());
        assertEquals("1:k=1", received.get());
        assertEquals(version(1), store.getVersion());
        assertEquals("k=1", store.getSnapshot().getContent());

        down.set(false);
        store.loadVersion(version(3));
        assertEquals("3:k=3", received.get());

        down.set(true);
        // A failed load returns the version still in effect, 3, and a later successful load of 4
        // goes through.
        assertEquals(version(3), store.loadVersion(version(4)));
        down.set(false);
        store.loadVersion(version(4));
        assertEquals("4:k=4", received.get());
    }

    @Test
    public void oldSnapshotsArePurged() throws Exception {
        V1ConfigStore store = new V1ConfigStore(key, center(() -> false));
        for (long v = 1; v <= 6; v++) {
            store.loadVersion(version(v));
        }
        // After six loads, versions 1 and 2 are removed while 3 and 6 remain; 4 and 5 are not
        // checked.
        assertFalse(ConfigStoreFileUtil.hasSnapshot(key, version(1)));
        assertFalse(ConfigStoreFileUtil.hasSnapshot(key, version(2)));
        assertTrue(ConfigStoreFileUtil.hasSnapshot(key, version(3)));
        assertTrue(ConfigStoreFileUtil.hasSnapshot(key, version(6)));
    }
}
