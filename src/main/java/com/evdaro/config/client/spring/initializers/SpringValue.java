/*
 * Base listener that turns loaded config content into a value for one bean target. onLoad runs the
 * parser, update skips values equal to the last applied one, and subclasses apply the value in
 * doUpdateValue.
 */
package com.evdaro.config.client.spring.initializers;

import com.evdaro.config.client.conf.ConfigListener;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SpringValue<T> implements ConfigListener<T> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * A weak reference, so the binding does not keep the bean reachable; loads arriving after it
     * is collected are ignored.
     */
    private final WeakReference<Object> beanRef;

    private final String beanName;

    private final Parser<T> parser;

    /**
     * 记录当前的值
     */
    private Object value;

    public SpringValue(Object bean, String beanName, Parser<T> parser) {
        this.beanRef = new WeakReference<>(bean);
        this.beanName = beanName;
        this.parser = parser;
    }

    public Object getBean() {
        return beanRef.get();
    }

    public String getBeanName() {
        return beanName;
    }

    /**
     * 更新字段值
     *
     * @param newValue 新值
     */
    public void update(Object newValue) {
        // The recorded value starts as null, so a parsed null is never applied, and the record
        // changes only after doUpdateValue returns normally.
        if (!Objects.equals(value, newValue)) {
            doUpdateValue(value, newValue);
            value = newValue;
        }
    }

    @Override
    public void onLoad(String application, String name, T value) {
        if (beanRef.get() == null) {
            return;
        }
        try {
            Object newValue = parser.parse(application, name, value);
            update(newValue);
        } catch (Throwable e) {
            logger.error("初始化字段失败. bean: {}, application: {}, name: {}, value: {}", beanRef.get(), application, name, value, e);
        }
    }

    protected abstract void doUpdateValue(Object oldValue, Object newValue);

    public interface Parser<T> {
        Object parse(String application, String name, T value);
    }
}
