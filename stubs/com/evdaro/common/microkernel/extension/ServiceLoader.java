// Stand-in for the maker's microkernel library: finds the classes marked @AutoService under com.evdaro,
// creates each extension once per (type, name) when first asked for, fills its @Resource fields from the
// loaders of their types and calls its @PostConstruct methods.
package com.evdaro.common.microkernel.extension;

import com.evdaro.common.microkernel.auto.AutoService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public final class ServiceLoader<T> {

    private static final Object LOCK = new Object();

    private static final Map<Class<?>, ServiceLoader<?>> LOADERS = new ConcurrentHashMap<>();

    private static Map<Class<?>, Map<String, Class<?>>> extensionClasses;

    private final Class<T> type;

    private final Map<String, T> instances = new ConcurrentHashMap<>();

    private ServiceLoader(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ServiceLoader<T> load(Class<T> type) {
        return (ServiceLoader<T>) LOADERS.computeIfAbsent(type, ServiceLoader::new);
    }

    public T getDefault() {
        SPI spi = type.getAnnotation(SPI.class);
        return get(spi == null ? "" : spi.value());
    }

    public T get(String name) {
        T instance = instances.get(name);
        if (instance != null) {
            return instance;
        }
        synchronized (LOCK) {
            instance = instances.get(name);
            if (instance == null) {
                instance = create(name);
                instances.put(name, instance);
            }
            return instance;
        }
    }

    private T create(String name) {
        Class<?> clazz = scan().getOrDefault(type, new HashMap<>()).get(name);
        if (clazz == null) {
            throw new IllegalStateException("No extension named '" + name + "' for " + type.getName());
        }
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            ReflectionUtils.makeAccessible(constructor);
            T instance = type.cast(constructor.newInstance());
            for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Resource resource = field.getAnnotation(Resource.class);
                    if (resource != null) {
                        ServiceLoader<?> loader = load(field.getType());
                        ReflectionUtils.makeAccessible(field);
                        field.set(instance, resource.name().isEmpty() ? loader.getDefault() : loader.get(resource.name()));
                    }
                }
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(PostConstruct.class)) {
                        ReflectionUtils.makeAccessible(method);
                        method.invoke(instance);
                    }
                }
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create extension '" + name + "' of " + type.getName(), e);
        }
    }

    private static Map<Class<?>, Map<String, Class<?>>> scan() {
        if (extensionClasses == null) {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(AutoService.class));
            Map<Class<?>, Map<String, Class<?>>> classes = new HashMap<>();
            for (BeanDefinition definition : scanner.findCandidateComponents("com.evdaro")) {
                Class<?> clazz = ClassUtils.resolveClassName(definition.getBeanClassName(), ServiceLoader.class.getClassLoader());
                AutoService autoService = clazz.getAnnotation(AutoService.class);
                classes.computeIfAbsent(autoService.spi(), key -> new HashMap<>()).put(autoService.name(), clazz);
            }
            extensionClasses = classes;
        }
        return extensionClasses;
    }
}
