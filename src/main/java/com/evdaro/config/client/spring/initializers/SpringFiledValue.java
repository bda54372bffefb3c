/*
 * Binds one field: each changed parsed value is written by reflection into that field of the
 * weakly held bean.
 */
package com.evdaro.config.client.spring.initializers;

import java.lang.reflect.Field;

public class SpringFiledValue<T> extends SpringValue<T> {

    private final Field field;

    public SpringFiledValue(Object bean, String beanName, Field field, Parser<T> parser) {
        super(bean, beanName, parser);
        this.field = field;
    }

    @Override
    protected void doUpdateValue(Object oldValue, Object newValue) {
        boolean accessible = this.field.isAccessible();
        // Access is opened only for the write, and the previous flag is put back afterwards.
        this.field.setAccessible(true);
        try {
            this.field.set(getBean(), newValue);
		} catch (IllegalAccessException e) {
		}
        this.field.setAccessible(accessible);
    }

}
