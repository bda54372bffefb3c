/*
 * Loader SPI whose default implementation is named "default".
 */
package com.evdaro.config.client.conf;

import com.evdaro.common.microkernel.extension.SPI;

@SPI("default")
public interface ConfigLoader {

    <T> Configuration<T> load(ConfigContext context, ConfigGenerator<T> generator);
}
