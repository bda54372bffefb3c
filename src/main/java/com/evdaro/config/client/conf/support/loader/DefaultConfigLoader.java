/*
 * Default ConfigLoader. Each load registers the application and config name with the injected
 * ConfigStoreContainer, then passes the returned store and the context's feature to the generator.
 */
package com.evdaro.config.client.conf.support.loader;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.conf.ConfigGenerator;
import com.evdaro.config.client.conf.ConfigLoader;
import com.evdaro.config.client.conf.Configuration;
import com.evdaro.config.client.store.ConfigStore;
import com.evdaro.config.client.store.ConfigStoreContainer;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

@AutoService(spi = ConfigLoader.class, name = "default")
class DefaultConfigLoader implements ConfigLoader {

    @Resource
    private ConfigStoreContainer container;

    /**
     * Runs after injection, so container is already set when the version check task starts.
     */
    @PostConstruct
    private void setup() {
        runConfigVersionCheckTask();
    }

    private void runConfigVersionCheckTask() {
        container.runConfigVersionCheckTask();
    }

    @Override
    public <T> Configuration<T> load(ConfigContext context, ConfigGenerator<T> generator) {
        ConfigStore configStore = container.register(context.getApplication(), context.getConfigName());
        return generator.generate(configStore, context.getFeature());
    }
}
