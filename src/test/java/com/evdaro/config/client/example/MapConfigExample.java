package com.evdaro.config.client.example;

import com.evdaro.config.client.conf.support.MapConfig;

/**
 * Loads example.properties from the local config center, prints it, and prints it again at each change.
 * With the test settings (application "demo") the file goes at {@code <store>/config/demo/example.properties}.
 */
public class MapConfigExample {

    public static void main(String[] args) throws InterruptedException {
        MapConfig config = MapConfig.get("example.properties");
        System.out.println("loaded: " + config.asMap());
        config.addListener((application, configName, map) -> System.out.println(configName + " of " + application + ": " + map));
        // Joining the current thread never returns, which keeps the JVM alive so the listener can
        // print later changes.
        Thread.currentThread().join();
    }
}
