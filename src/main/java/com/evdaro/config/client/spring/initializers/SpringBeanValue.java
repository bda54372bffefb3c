/*
 * Binds a whole bean: each changed parsed value is passed with the live bean to
 * Beans.copyProperties, so the bean reference itself is never replaced.
 */
package com.evdaro.config.client.spring.initializers;

import com.evdaro.common.converter.util.Beans;

public class SpringBeanValue<T> extends SpringValue<T> {

    public SpringBeanValue(Object bean, String beanName, Parser<T> parser) {
        super(bean, beanName, parser);
    }

    @Override
    protected void doUpdateValue(Object oldValue, Object newValue) {
        Beans.copyProperties(newValue, getBean());
    }

}
