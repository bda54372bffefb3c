/*
 * Lists the kinds of configuration load recorded in the operation log, each with a fixed integer
 * code.
 */
package com.evdaro.config.client.store;

/**
 * 配置载入的操作类型, 记录在操作日志中
 */
public enum ConfigOperatorType {

    /**
     * 使用配置中心的版本
     */
    USE_REMOTE_FILE(1),

    /**
     * 使用本地保存的版本
     */
    USE_OVERRIDE(2);

    private final int code;

    ConfigOperatorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
