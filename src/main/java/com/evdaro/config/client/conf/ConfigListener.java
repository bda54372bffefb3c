/*
 * Callback receiving a parsed config along with its key and application.
 */
package com.evdaro.config.client.conf;

public interface ConfigListener<T> {

    void onLoad(String key, String application, T config);
}
