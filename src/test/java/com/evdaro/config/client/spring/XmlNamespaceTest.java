/*
 * Starts a context from the config-namespace XML file and checks that it sets up the same handling
 * as the annotations. The ConfigFile field binds xml-file.properties, and the Value field resolves
 * xml.name and follows a rewrite of xml-source.properties. The post processor bean reports order
 * 10.
 */
package com.evdaro.config.client.spring;

import com.evdaro.config.client.StoreFiles;
import com.evdaro.config.client.spring.annotation.ConfigFile;
import com.evdaro.config.client.spring.config.ConfigAnnotationBeanPostProcessor;

import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.GenericXmlApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class XmlNamespaceTest {

    public static class XmlBean {
        @ConfigFile("xml-file.properties")
        volatile Map<String, String> properties;
        @Value("${xml.name}")
        volatile String name;
    }

    @Test
    public void namespaceWiresAnnotationsAndConfigSources() throws Exception {
        StoreFiles.write("xml-file.properties", "k=v1\n");
        StoreFiles.write("xml-source.properties", "xml.name=first \n");
        // The XML file is loaded from the test classpath, so the sources it names must match the
        // files written above.
        try (GenericXmlApplicationContext context = new GenericXmlApplicationContext("classpath:spring/config-namespace.xml")) {
            XmlBean bean = context.getBean(XmlBean.class);
            assertEquals(10, context.getBean(ConfigAnnotationBeanPostProcessor.class).getOrder());
            assertEquals(Map.of("k", "v1"), bean.properties);
            // Unlike the annotation-based ConfigSource test, the value here keeps its trailing
            // space.
            assertEquals("first ", bean.name);

            StoreFiles.write("xml-source.properties", "xml.name=second\n");
            assertTrue(StoreFiles.await(() -> "second".equals(bean.name)));
        }
    }
}
