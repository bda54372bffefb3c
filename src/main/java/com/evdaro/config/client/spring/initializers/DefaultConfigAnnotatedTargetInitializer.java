/*
 * Walks a bean's class hierarchy and hands each annotated class, declared field and declared
 * method to the registered handlers whose annotation type matches. Handlers are kept in three
 * lists filled through the add methods, so they must be registered before initialize runs;
 * handlers added later are not applied to beans already scanned. At each level the order is class
 * annotations, then fields, then methods, and on each element handlers run in registration order.
 */
package com.evdaro.config.client.spring.initializers;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultConfigAnnotatedTargetInitializer implements
        ConfigAnnotatedTargetInitializer {

    @SuppressWarnings("rawtypes")
    @Override
    public void initialize(String beanName, Object bean) {
        if (bean == null) {
            return;
        }

        Class<?> clazz = bean.getClass();
        doInitialize(beanName, bean, clazz);
        // Declared members exclude inherited ones, so each superclass is scanned separately,
        // subclass first, and Object is skipped. Example: for a bean of class B extends A, level B
        // is processed, then A, and the loop stops because A's superclass is Object.
        while (clazz.getSuperclass() != null && !Object.class.equals(clazz.getSuperclass())) {
            clazz = clazz.getSuperclass();
            doInitialize(beanName, bean, clazz);
        }
    }

    protected void doInitialize(String beanName, Object bean, Class<?> clazz) {
        initializeClass(beanName, bean, clazz);
        initializeFields(beanName, bean, clazz);
        initializeMethods(beanName, bean, clazz);
    }

    /**
     * Raw lists let handlers for different annotation types share one list; each handler's
     * annotationType tells which annotation to look up.
     */
    protected final List<ConfigClassInitializer> configClassInitializers = new ArrayList<>();

    public void addConfigClassInitializers(Collection<ConfigClassInitializer<?>> initializers) {
        this.configClassInitializers.addAll(initializers);
    }

    @SuppressWarnings("unchecked")
    protected void initializeClass(String beanName, Object bean, Class<?> clazz) {
        // Guard for direct calls from subclasses; initialize never passes null here.
        if (clazz == null) {
            return;
        }
        for (ConfigClassInitializer<Annotation> initializer : configClassInitializers) {
            Annotation annotation = clazz.getAnnotation(initializer.annotationType());
            if (annotation != null) {
                initializer.parseConfig(beanName, bean, clazz, annotation);
            }
        }
    }

    protected final List<ConfigFieldInitializer> configFieldInitializers = new ArrayList<>();

    public void addConfigFieldInitializers(Collection<ConfigFieldInitializer<?>> initializers) {
        this.configFieldInitializers.addAll(initializers);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void initializeFields(String beanName, Object bean, Class<?> clazz) {
        if (clazz == null) {
            return;
        }
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field field : declaredFields) {
            // Every handler is tried on every field, so two handlers registered for the same
            // annotation type both run on it.
            for (ConfigFieldInitializer<Annotation> initializer : configFieldInitializers) {
                Annotation annotation = field.getAnnotation(initializer.annotationType());
                if (annotation != null) {
                    initializer.parseConfig(beanName, bean, clazz, field, annotation);
                }
            }
        }
    }

    protected final List<ConfigMethodInitializer> configMethodInitializers = new ArrayList<>();

    public void addConfigMethodInitializers(Collection<ConfigMethodInitializer<?>> initializers) {
        this.configMethodInitializers.addAll(initializers);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void initializeMethods(String beanName, Object bean, Class<?> clazz) {
        if (clazz == null) {
            return;
        }
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for (Method method : declaredMethods) {
            for (ConfigMethodInitializer<Annotation> initializer : configMethodInitializers) {
                Annotation annotation = method.getAnnotation(initializer.annotationType());
                if (annotation != null) {
                    initializer.parseConfig(beanName, bean, clazz, method, annotation);
                }
            }
        }
    }

}
