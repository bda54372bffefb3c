/*
 * Starts annotation-based Spring contexts with EnableConfig and checks three ways beans receive
 * config. ConfigFile binds a whole file to a class's setters, a field or a setter, and ConfigValue
 * picks one value out of a named file. Value placeholders resolve against the files listed in
 * ConfigSource. The positive tests write the files, start a context, check the first values, then
 * rewrite the files and wait for the beans to change; the last test expects a blank file name or
 * an unsupported file type to stop the context.
 */
package com.evdaro.config.client.spring;

import com.google.common.base.Throwables;
import com.evdaro.config.client.StoreFiles;
import com.evdaro.config.client.spring.annotation.ConfigFile;
import com.evdaro.config.client.spring.annotation.ConfigSource;
import com.evdaro.config.client.spring.annotation.ConfigValue;
import com.evdaro.config.client.spring.annotation.EnableConfig;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SpringAnnotationTest {

    /**
     * Target type for field.json: the JSON keys name and size fill these public fields.
     */
    public static class Settings {
        public String name;
        public int size;
    }

    /**
     * With the annotation on the class, the keys of class.properties go to matching setters; the
     * unknown key has no setter and must not stop the context.
     */
    @ConfigFile("class.properties")
    public static class ClassBean {
        private String host;
        private int port;

        public String getHost() { return host; }
        public void setHost(String host) { this.host = host; }
        public int getPort() { return port; }
        public void setPort(int port) { this.port = port; }
    }

    /**
     * The fields are volatile because reloads set them from a background thread while the test
     * thread polls them.
     */
    public static class FileBean {
        /**
         * The field type decides the shape: a properties file becomes a map, JSON becomes a
         * Settings object and plain text becomes a string.
         */
        @ConfigFile("field.properties")
        volatile Map<String, String> properties;
        @ConfigFile("field.json")
        volatile Settings settings;
        @ConfigFile("field.txt")
        volatile String text;
        volatile Map<String, String> fromSetter;

        @ConfigFile("setter.properties")
        public void setFromSetter(Map<String, String> fromSetter) { this.fromSetter = fromSetter; }
    }

    public static class ValueBean {
        /**
         * Here the value is a placeholder into a properties file; on the setter it is a dotted
         * path into JSON that yields the list h1, h2.
         */
        @ConfigValue(file = "value.properties", value = "${port}")
        volatile int port;
        volatile List<String> hosts;

        @ConfigValue(file = "value.json", value = "servers.hosts")
        public void setHosts(List<String> hosts) { this.hosts = hosts; }
    }

    /**
     * None of these names a file: they resolve through the ConfigSource on SourceConfig, and the
     * part after the colon is the default used while the key is absent.
     */
    public static class SourceBean {
        @Value("${source.name}")
        volatile String name;
        @Value("${source.motto:none}")
        volatile String motto;
        volatile int size;
        volatile int limit;

        @Value("${source.size}")
        public void setSize(int size) { this.size = size; }

        @Value("${source.limit:5}")
        public void setLimit(int limit) { this.limit = limit; }
    }

    @Configuration
    @EnableConfig
    static class FileConfig {
        @Bean public ClassBean classBean() { return new ClassBean(); }
        @Bean public FileBean fileBean() { return new FileBean(); }
    }

    @Configuration
    @EnableConfig
    static class ValueConfig {
        @Bean public ValueBean valueBean() { return new ValueBean(); }
    }

    @Configuration
    @EnableConfig
    @ConfigSource(files = "source.properties")
    static class SourceConfig {
        @Bean public SourceBean sourceBean() { return new SourceBean(); }
    }

    @Configuration
    @EnableConfig
    static class EmptyConfig {
    }

    /**
     * A blank name and a yaml file are the two mistakes that mistakesFailTheContext expects to
     * fail bean creation.
     */
    public static class BlankFileBean {
        @ConfigFile(" ")
        Map<String, String> properties;
    }

    public static class YamlFileBean {
        @ConfigFile("settings.yaml")
        Map<String, String> properties;
    }

    @Test
    public void configFileOnFieldSetterAndClassBindsAndFollowsChanges() throws Exception {
        StoreFiles.write("class.properties", "host=a.example\nport=80\nunknown=1\n");
        StoreFiles.write("field.properties", "k=v1\n");
        StoreFiles.write("field.json", "{\"name\":\"n\",\"size\":3}");
        StoreFiles.write("field.txt", "plain text");
        StoreFiles.write("setter.properties", "s=1\n");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(FileConfig.class)) {
            ClassBean classBean = context.getBean(ClassBean.class);
            FileBean fileBean = context.getBean(FileBean.class);
            assertEquals("a.example", classBean.getHost());
            assertEquals(80, classBean.getPort());
            assertEquals(Map.of("k", "v1"), fileBean.properties);
            assertEquals(3, fileBean.settings.size);
            assertEquals("plain text", fileBean.text);
            assertEquals(Map.of("s", "1"), fileBean.fromSetter);

            // Only port and k are awaited afterwards; host and the dropped unknown key are not
            // checked after the change.
            StoreFiles.write("class.properties", "host=b.example\nport=81\n");
            StoreFiles.write("field.properties", "k=v2\n");
            assertTrue(StoreFiles.await(() -> classBean.getPort() == 81 && "v2".equals(fileBean.properties.get("k"))));
        }
    }

    @Test
    public void configValueOnFieldAndSetterBindsAndFollowsChanges() throws Exception {
        StoreFiles.write("value.properties", "port=8080\n");
        StoreFiles.write("value.json", "{\"servers\":{\"hosts\":[\"h1\",\"h2\"]}}");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ValueConfig.class)) {
            ValueBean valueBean = context.getBean(ValueBean.class);
            assertEquals(8080, valueBean.port);
            assertEquals(List.of("h1", "h2"), valueBean.hosts);

            StoreFiles.write("value.properties", "port=9090\n");
            assertTrue(StoreFiles.await(() -> valueBean.port == 9090));
        }
    }

    @Test
    public void configSourceResolvesValueAndFollowsChanges() throws Exception {
        // source.name has spaces on both sides and is expected trimmed to first, both in the bean
        // and in the context environment.
        StoreFiles.write("source.properties", "source.name = first \nsource.size=1\nsource.motto=m1\nsource.limit=7\n");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SourceConfig.class)) {
            SourceBean bean = context.getBean(SourceBean.class);
            assertEquals("first", bean.name);
            assertEquals(1, bean.size);
            assertEquals("m1", bean.motto);
            assertEquals(7, bean.limit);
            assertEquals("first", context.getEnvironment().getProperty("source.name"));

            // This version drops source.limit, so the setter is expected to receive its default 5
            // instead of keeping 7.
            StoreFiles.write("source.properties", "source.name=second\nsource.size=2\nsource.motto=m2\n");
            assertTrue(StoreFiles.await(() -> "second".equals(bean.name) && bean.size == 2 && "m2".equals(bean.motto) && bean.limit == 5));

            // Now motto is gone too and falls back to none.
            StoreFiles.write("source.properties", "source.name=third\nsource.size=3\n");
            assertTrue(StoreFiles.await(() -> "third".equals(bean.name) && "none".equals(bean.motto)));

            // A second context over the same ConfigSource starts from the current file content,
            // third, not from the first version.
            try (AnnotationConfigApplicationContext second = new AnnotationConfigApplicationContext(SourceConfig.class)) {
                assertEquals("third", second.getBean(SourceBean.class).name);
            }
        }
    }

    @Test
    public void mistakesFailTheContext() {
        for (Class<?> beanClass : new Class<?>[]{BlankFileBean.class, YamlFileBean.class}) {
            // The bean class is registered directly beside EmptyConfig, so the failure comes from
            // its ConfigFile field while the context refreshes.
            try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
                context.register(EmptyConfig.class, beanClass);
                context.refresh();
                fail(beanClass.getSimpleName() + " must fail the context");
            } catch (BeanCreationException expected) {
                // The root cause is checked because Spring wraps the original exception; it is
                // either the blank-name message or the unsupported-type message for settings.yaml.
                String message = Throwables.getRootCause(expected).getMessage();
                assertTrue(message, message.startsWith("文件名必须指定") || message.equals("not support config file type : settings.yaml"));
            }
        }
    }
}
