// Stand-in for the maker's framework: a service manager whose container is named by the evdaro.app.name system property.
package com.evdaro.framework.core.service;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.framework.core.common.utils.EnvUtils;

@AutoService(spi = ServiceManager.class, name = "default")
class DefaultServiceManager implements ServiceManager {

    @Override
    public Container getContainer() {
        return () -> System.getProperty(EnvUtils.APP_NAME_PROPERTY);
    }
}
