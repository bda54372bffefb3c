/*
 * Binds a single-argument method: each changed parsed value is passed as the only argument when
 * the method is invoked on the weakly held bean.
 */
package com.evdaro.config.client.spring.initializers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpringMethodValue<T> extends SpringValue<T> {

    private final Method method;

    public SpringMethodValue(Object bean, String beanName, Method method, Parser<T> parser) {
        super(bean, beanName, parser);
        this.method = method;
    }

    @Override
    protected void doUpdateValue(Object oldValue, Object newValue) {
        boolean accessible = this.method.isAccessible();
        this.method.setAccessible(true);
        try {
            this.method.invoke(getBean(), newValue);
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		    // Failures inside the method are rethrown wrapped; onLoad logs them and, as the value
		    // stays unrecorded, the next load retries it.
		    throw new RuntimeException(e);
		}
        this.method.setAccessible(accessible);
    }

}
