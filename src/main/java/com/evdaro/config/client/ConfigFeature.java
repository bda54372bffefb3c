/*
 * Holds five loading options: auto-reload, minimum version, fail-if-missing, value trimming and
 * singleton. They cannot change after construction, and you build them through the nested Builder,
 * whose field initialisers supply the defaults. Get a Builder from builder(), chain its setters
 * (each returns the same builder), then call build(), which copies the builder's current values
 * into a new instance. build() does not reset the builder, so one builder can produce several
 * instances. The constructor is package-private, so code outside this package must go through the
 * Builder.
 */
package com.evdaro.config.client;

public class ConfigFeature {
    /**
     * Same as builder().build(): auto-reload, failing when the config does not exist, trimming and
     * singleton are all true, and minimum version is 0.
     */
    public static final ConfigFeature DEFAULT = new Builder().build();

    private final boolean autoReload;
    private final long minimumVersion;
    private final boolean failOnNotExists;
    private final boolean trimValue;
    private final boolean singleton;

    ConfigFeature(boolean autoReload, long minimumVersion, boolean failOnNotExists, boolean trimValue, boolean singleton) {
        this.autoReload = autoReload;
        this.minimumVersion = minimumVersion;
        this.failOnNotExists = failOnNotExists;
        this.trimValue = trimValue;
        this.singleton = singleton;
    }

    public boolean isAutoReload() {
        return autoReload;
    }

    public long getMinimumVersion() {
        return minimumVersion;
    }

    public boolean isFailOnNotExists() {
        return failOnNotExists;
    }

    public boolean isTrimValue() {
        return trimValue;
    }

    public boolean isSingleton() {
        return singleton;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * These initial values are the defaults for every option the caller does not set before
         * build().
         */
        private boolean autoReload = true;
        private long minimumVersion = 0;
        private boolean failOnNotExists = true;
        private boolean trimValue = true;
        private boolean singleton = true;

        public Builder autoReload(boolean autoReload) {
            this.autoReload = autoReload;
            return this;
        }

        public Builder setFailOnNotExists(boolean failOnNotExists) {
            this.failOnNotExists = failOnNotExists;
            return this;
        }

        public Builder minimumVersion(long minimumVersion) {
            this.minimumVersion = minimumVersion;
            return this;
        }

        public Builder trimValue(boolean trimValue) {
            this.trimValue = trimValue;
            return this;
        }

        public Builder singleton(boolean singleton) {
            this.singleton = singleton;
            return this;
        }

        public ConfigFeature build() {
            return new ConfigFeature(autoReload, minimumVersion, failOnNotExists, trimValue, singleton);
        }
    }
}
