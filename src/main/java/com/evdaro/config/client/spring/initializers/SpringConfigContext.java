/*
 * Holds a configuration file name; it has no accessors or methods.
 */
package com.evdaro.config.client.spring.initializers;

public class SpringConfigContext {

    /**
     * 配置文件名
     */
    private String fileName;

}
