/*
 * Turns a config XML element into a ConfigSourceConfiguration bean with a generated id. As a side
 * effect during parsing, it records the element's files and trim flag in the static
 * ConfigSpringContext.
 */
package com.evdaro.config.client.spring.config;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class ConfigBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

    @Override
    protected String getBeanClassName(@Nonnull Element element) {
        return ConfigSourceConfiguration.class.getName();
    }

    @Override
    protected boolean shouldGenerateId() {
        return true;
    }

    @Override
    protected void doParse(Element element, @Nonnull BeanDefinitionBuilder builder) {
        String location = element.getAttribute("files");
        // "a.conf,b.conf" becomes two entries appended to the shared list. Duplicates stay in the
        // list and are loaded once later.
        if (StringUtils.hasLength(location)) {
            String[] ids = StringUtils.commaDelimitedListToStringArray(location);
            ConfigSpringContext.addConfigSources(ids);
        }

        // An absent or non-"true" attribute yields false and overwrites any earlier trim setting.
        ConfigSpringContext.setTrimValues(Boolean.parseBoolean(element.getAttribute("trim-values")));
    }

}
