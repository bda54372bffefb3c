/*
 * Turns an annotation-driven XML element into one bean definition for
 * ConfigAnnotationBeanPostProcessor under a fixed id. It copies the element's trim-value and
 * optional order attributes onto that bean's trimValues and order properties.
 */
package com.evdaro.config.client.spring.config;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class AnnotationDrivenBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {
    /**
     * Every element resolves to this same id, so the processor can be referred to by this name.
     */
    public static final String BEAN_NAME = "configAnnotationBeanPostProcessor";

    @Override
    protected String getBeanClassName(@Nonnull Element element) {
        return ConfigAnnotationBeanPostProcessor.class.getName();
    }

    @Nonnull
    @Override
    protected String resolveId(@Nonnull Element element, @Nonnull AbstractBeanDefinition definition,
                               @Nonnull ParserContext parserContext) {
        return BEAN_NAME;
    }

    @Override
    protected void doParse(Element element, @Nonnull BeanDefinitionBuilder builder) {
        // Only an annotation-driven element gets properties set; any other element keeps the
        // bean's defaults.
        if (element.getLocalName().equals("annotation-driven")) {
            // Boolean.valueOf gives true only for "true" in any case, and false for any other
            // text, including an empty string.
            builder.addPropertyValue("trimValues",
                    Boolean.valueOf(element.getAttribute("trim-value")));
            String order = element.getAttribute("order");
            if (StringUtils.hasLength(order)) {
                // An order of "10" becomes 10; text that is not an integer makes parseInt throw
                // NumberFormatException.
                builder.addPropertyValue("order", Integer.parseInt(order));
            }
        }
    }
}
