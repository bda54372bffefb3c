/*
 * Scans all bean definitions for classes annotated with @ConfigSource and records their files and
 * trim flag in ConfigSpringContext. It then loads each recorded file not loaded before as a
 * MapConfigPropertySource. Each batch of new files goes into one composite property source placed
 * first in the environment, so a later batch shadows earlier ones. setEnvironment must run before
 * either post-processing call, because loading uses environment. postProcessBeanFactory repeats
 * the loading to pick up files recorded another way, such as by the config XML element.
 */
package com.evdaro.config.client.spring.config;

import com.evdaro.config.client.conf.ConfigContext;
import com.evdaro.config.client.conf.support.MapConfig;
import com.evdaro.config.client.spring.annotation.ConfigSource;
import com.evdaro.config.client.spring.utils.ConfigContextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.util.ClassUtils;

public class ConfigSourceConfiguration
        implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {

    /**
     * The index is appended to this prefix, so the first composite is named
     * SprintCompositePropertySource1 and the next SprintCompositePropertySource2.
     */
    public static final String SPRINT_COMPOSITE_PROPERTY_SOURCE_NAME = "SprintCompositePropertySource";

    private final AtomicInteger index = new AtomicInteger(1);

    private ConfigurableEnvironment environment;

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        String[] names = registry.getBeanDefinitionNames();
        for (String name : names) {
            BeanDefinition beanDefinition = registry.getBeanDefinition(name);
            String className = beanDefinition.getBeanClassName();
            try {
                // A definition with no class name or an unloadable class throws here; the empty
                // catch skips it and scanning goes on.
                Class<?> clazz =
                        ClassUtils.forName(className, ConfigSourceConfiguration.class.getClassLoader());
                ConfigSource configSource = clazz.getAnnotation(ConfigSource.class);
                if (configSource != null) {
                    ConfigSpringContext.addConfigSources(configSource.files());
                    // Set before loading so this class's files are parsed with its own trim flag;
                    // the last annotated class scanned leaves the final value.
                    ConfigSpringContext.setTrimValues(configSource.trimValues());
                    // Called once per annotated class, so each class that brings new files gets
                    // its own composite.
                    initializePropertySources();
                }
            } catch (Exception e) {
            }
        }
    }

    // 已注册为属性源的配置文件，避免重复加载
    private final Set<String> initSourceFiles = new HashSet<>();

    private void initializePropertySources() {
        // The shared list accumulates across every caller, so files already loaded reappear here
        // and are filtered below.
        List<String> sourceFiles = ConfigSpringContext.getConfigSourceFiles();

        boolean trimValues = ConfigSpringContext.isTrimValues();

        List<MapConfigPropertySource> propertySources = new ArrayList<>();
        for (String file : sourceFiles) {
            // Because the name is recorded after this check, a file listed twice in one pass is
            // still loaded only once.
            if (!initSourceFiles.contains(file)) {
                ConfigContext context = ConfigContextUtils.parse(null, file, trimValues);
                MapConfig mapConfig = MapConfig.get(context.getConfigName(), context.getFeature());
                MapConfigPropertySource propertySource = new MapConfigPropertySource(file, mapConfig);
                propertySources.add(propertySource);
            }
            initSourceFiles.add(file);
        }

        if (!propertySources.isEmpty()) {
            CompositePropertySource composite = new CompositePropertySource(
                    SPRINT_COMPOSITE_PROPERTY_SOURCE_NAME + index.getAndIncrement());
            for (MapConfigPropertySource propertySource : propertySources) {
                composite.addPropertySource(propertySource);
            }
            // addFirst gives the composite the highest precedence in the environment. Inside a
            // composite, the source added first answers a name, so an earlier file wins over a
            // later one in the same batch.
            environment.getPropertySources().addFirst(composite);
        }
    }

    @Override
    public void setEnvironment(@Nonnull Environment environment) {
        // A plain Environment that is not a ConfigurableEnvironment makes this cast throw
        // ClassCastException.
        this.environment = (ConfigurableEnvironment) environment;
        ConfigSpringContext.setEnvironment(environment);
    }

    @Override
    public void postProcessBeanFactory(@Nonnull ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Runs after the registry pass and loads only files recorded since, since loaded names are
        // skipped.
        initializePropertySources();
    }

}
