package com.evdaro.config.client;

import com.evdaro.config.client.store.support.ConfigStoreFileUtil;
import com.evdaro.config.client.store.support.DefaultStoreKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Writes config files into the client's store, where the local config center reads them, and waits for changes.
 */
public final class StoreFiles {

    private StoreFiles() {
    }

    public static void write(String configName, String content) throws IOException {
        // The path follows the store's own layout for application "demo", the one the test
        // settings use.
        File file = ConfigStoreFileUtil.createLocalFile(new DefaultStoreKey("demo", configName), null);
        long previous = file.lastModified();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Pushing the time at least 1 s past the previous value makes a rewrite in the same second
        // still look newer. For example, previous 10_000 ms and now 10_200 ms gives 11_000.
        file.setLastModified(Math.max(System.currentTimeMillis(), previous + 1000));
    }

    /** Polls until the condition holds; the background version check runs every 5 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 20 s, four check periods, checking every 100 ms.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
