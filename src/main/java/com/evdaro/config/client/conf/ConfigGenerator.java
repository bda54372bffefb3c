/*
 * Builds a Configuration from a registered ConfigStore and a feature.
 */
package com.evdaro.config.client.conf;

import com.evdaro.config.client.ConfigFeature;
import com.evdaro.config.client.store.ConfigStore;

public interface ConfigGenerator<T> {

    Configuration<T> generate(ConfigStore fileStore, ConfigFeature feature);
}
