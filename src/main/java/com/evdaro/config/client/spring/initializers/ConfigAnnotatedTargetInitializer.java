package com.evdaro.config.client.spring.initializers;

/**
 * Entry point that binds the config annotations found on one bean instance.
 */
public interface ConfigAnnotatedTargetInitializer {

    /**
     * 初始化 bean 上的注解配置
     *
     * @param beanName beanName
     * @param bean     bean 实例
     */
    void initialize(String beanName, Object bean);

}
