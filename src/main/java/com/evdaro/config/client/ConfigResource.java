/*
 * Reads config_setting.properties from the classpath. While constructing, it also fills in the
 * default server addresses and the active profile from the environment when a service manager is
 * present. getInstance builds one shared instance lazily. The application name is resolved on the
 * first request and then cached.
 */
package com.evdaro.config.client;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.evdaro.common.microkernel.extension.ServiceLoader;
import com.evdaro.framework.core.common.io.ResourceReader;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.service.ServiceManager;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

public class ConfigResource extends ResourceReader {

    public static final String DEFAULT_SERVER_ADDRESSES_KEY = "default.servers";
    private static final String PROFILE_KEY = "config.profile";

    public ConfigResource() {
        super(new ClassPathResource("config_setting.properties"), true);
        setupDefaultServerAddresses();
        setupProfile();
    }

    private void setupDefaultServerAddresses() {
        String defaultServerAddresses = getString(DEFAULT_SERVER_ADDRESSES_KEY);
        // The fallback to the environment's server.configCenterUrl happens only when the file
        // gives no text for the key and a service manager exists. The fallback is written to the
        // target as returned, even if it is blank.
        if (!StringUtils.hasText(defaultServerAddresses) && EnvUtils.hasServiceManager()) {
            defaultServerAddresses = EnvUtils.getEnvironmentResource().getString("server.configCenterUrl");
            getTarget().put(DEFAULT_SERVER_ADDRESSES_KEY, defaultServerAddresses);
        }
    }

    private void setupProfile() {
        // Without a service manager the profile key is not written, so getProfile returns whatever
        // the target already holds for it, or null.
        if (!EnvUtils.hasServiceManager()) {
            return;
        }
        String profile = EnvUtils.getEnvironmentResource().getActiveProfile();
        getTarget().put(PROFILE_KEY, profile);
    }

    public String getProfile() {
        String profile = getTarget().get(PROFILE_KEY);
        return profile == null ? null : profile.trim();
    }

    /**
     * Memoized, so the first call fixes the name for this instance. Without a service manager it
     * is the name property; otherwise it is the default ServiceManager's container app name.
     */
    private final Supplier<String> applicationSupplier = Suppliers.memoize(
            () -> {
                if (!EnvUtils.hasServiceManager()) {
                    return getString("name");
                }
                ServiceManager serviceManager = ServiceLoader.load(ServiceManager.class).getDefault();
                return serviceManager.getContainer().getAppName();
            });

    public String getApplication() {
        return applicationSupplier.get();
    }

    /**
     * Guava's memoize constructs the instance on the first getInstance call and returns that same
     * instance afterwards.
     */
    private static Supplier<ConfigResource> CONFIG_RESOURCE_SUPPLIER = Suppliers.memoize(ConfigResource::new);

    public static ConfigResource getInstance() {
        return CONFIG_RESOURCE_SUPPLIER.get();
    }
}
