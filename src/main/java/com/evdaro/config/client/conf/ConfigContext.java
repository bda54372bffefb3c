/*
 * Identifies one config to load by application, config name and feature. equals and hashCode cover
 * those three fields, so a context can serve as a value key. Instances come from the Builder,
 * which substitutes the shared ConfigResource application name when the given application is
 * blank.
 */
package com.evdaro.config.client.conf;

import com.evdaro.common.converter.util.Strings;
import com.evdaro.config.client.ConfigFeature;
import com.evdaro.config.client.ConfigResource;

import java.util.Objects;

public class ConfigContext {

    protected String application;
    protected String configName;
    protected ConfigFeature feature;

    ConfigContext(String application, String configName, ConfigFeature feature) {
        this.application = application;
        this.configName = configName;
        this.feature = feature;
    }

    public String getApplication() {
        return application;
    }

    public String getConfigName() {
        return configName;
    }

    public ConfigFeature getFeature() {
        return feature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfigContext)) return false;
        ConfigContext context = (ConfigContext) o;
        // ConfigFeature overrides neither equals nor hashCode, so features match only when they
        // are the same instance, for example both ConfigFeature.DEFAULT. Two separately built
        // features with identical options make two contexts unequal.
        return Objects.equals(getApplication(), context.getApplication()) &&
                Objects.equals(getConfigName(), context.getConfigName()) &&
                Objects.equals(getFeature(), context.getFeature());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getApplication(), getConfigName(), getFeature());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        protected String application;
        protected String configName;
        protected ConfigFeature feature;

        public Builder application(String application) {
            this.application = application;
            return this;
        }

        public Builder configName(String configName) {
            this.configName = configName;
            return this;
        }

        public Builder feature(ConfigFeature feature) {
            this.feature = feature;
            return this;
        }

        public ConfigContext build() {
            // A null application, or any value Strings.isBlank accepts, falls back to the default
            // name. configName and feature are passed through unchecked, even when null.
            return new ConfigContext(Strings.isBlank(application) ? getDefaultApplication() : application,
                    configName,
                    feature);
        }

        private String getDefaultApplication() {
            return ConfigResource.getInstance().getApplication();
        }
    }
}
