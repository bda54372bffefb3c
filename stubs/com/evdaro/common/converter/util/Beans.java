// Stand-in for the maker's converter library: bean helpers, handed on to Spring's BeanUtils.
package com.evdaro.common.converter.util;

import org.springframework.beans.BeanUtils;

public class Beans {

    public static void copyProperties(Object source, Object target) {
        BeanUtils.copyProperties(source, target);
    }
}
