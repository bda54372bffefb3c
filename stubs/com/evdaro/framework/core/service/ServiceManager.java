// Stand-in for the maker's framework: the service manager of the running application.
package com.evdaro.framework.core.service;

import com.evdaro.common.microkernel.extension.SPI;

@SPI("default")
public interface ServiceManager {

    Container getContainer();

    interface Container {

        String getAppName();
    }
}
