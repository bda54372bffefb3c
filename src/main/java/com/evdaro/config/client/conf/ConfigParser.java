/*
 * Turns raw config text into a typed value and may throw any exception.
 */
package com.evdaro.config.client.conf;

public interface ConfigParser<T> {

    T parse(String key, String application, String data) throws Exception;
}
