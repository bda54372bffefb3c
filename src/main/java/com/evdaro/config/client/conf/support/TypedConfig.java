/*
 * A configuration holding a parsed value of type T. get builds a ConfigContext and hands it to the
 * shared loader together with a private Generator. The loader, for example DefaultConfigLoader,
 * obtains a ConfigStore and calls the Generator, which constructs a TypedConfig around the parser
 * and calls setup before returning it. initConfig then blocks until initialisation finishes and
 * returns the current value.
 */
package com.evdaro.config.client.conf.support;

import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.config.client.ConfigFeature;
import com.evdaro.config.client.conf.AbstractLoadConfiguration;
import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.conf.ConfigGenerator;
import com.evdaro.config.client.conf.ConfigLoader;
import com.evdaro.config.client.conf.ConfigParser;
import com.evdaro.config.client.conf.Configuration;
import com.evdaro.config.client.store.ConfigStore;

public class TypedConfig<T> extends AbstractLoadConfiguration<T> {

    /**
     * Returns the raw data unchanged and ignores key and application.
     */
    public static final ConfigParser<String> STRING_PARSER = (key, application, data) -> data;

    /**
     * Looked up once at class initialisation and shared by every get call.
     */
    private final static ConfigLoader loader = ServiceLoader.load(ConfigLoader.class).getDefault();

    private TypedConfig(ConfigFeature feature, ConfigParser<T> parser, ConfigStore fileStore) {
        super(feature, parser, fileStore);
    }

    @Override
    protected void onChanged() {

    }

    @Override
    protected T getDefault() {
        return null;
    }

    public T initConfig() {
        try {
            // Blocks the calling thread until the init future completes. Any failure, including
            // interruption, is rethrown as a RuntimeException wrapping the cause.
            initFuture().get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return current.get();
    }

    public static <U> TypedConfig<U> get(String application, String configName, ConfigFeature feature, ConfigParser<U> parser) {
        ConfigContext context = ConfigContext.builder().application(application).configName(configName).feature(feature).build();
        // The unchecked cast holds when the loader returns what Generator.generate produced, which
        // is always a TypedConfig.
        return (TypedConfig<U>) loader.load(context, new Generator<>(parser));
    }

    public static <U> TypedConfig<U> get(String configName, ConfigFeature feature, ConfigParser<U> parser) {
        return get(null, configName, feature, parser);
    }

    public static <U> TypedConfig<U> get(String configName, ConfigParser<U> parser) {
        // Both application and feature are passed on as null. The ConfigContext builder turns the
        // application into the default name, but the feature stays null rather than becoming
        // ConfigFeature.DEFAULT.
        return get(null, configName, null, parser);
    }

    private static final class Generator<U> implements ConfigGenerator<U> {
        private final ConfigParser<U> parser;

        public Generator(ConfigParser<U> parser) {
            this.parser = parser;
        }

        @Override
        public Configuration<U> generate(ConfigStore fileStore, ConfigFeature feature) {
            TypedConfig<U> typeConfig = new TypedConfig<>(feature, parser, fileStore);
            // setup runs before the instance reaches the loader, so get never hands out a config
            // that skipped setup.
            typeConfig.setup();
            return typeConfig;
        }
    }
}
