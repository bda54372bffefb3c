/*
 * Lifecycle of a typed config: add and remove listeners, plus init and destroy, both of which may
 * throw.
 */
package com.evdaro.config.client.conf;

public interface Configuration<T> {

    void addListener(final ConfigListener<T> listener);

    void removeListener(final ConfigListener<T> listener);

    void init() throws Exception;

    void destroy() throws Exception;

}
