// Stand-in for the maker's converter library: type helpers, handed on to Spring's GenericTypeResolver.
package com.evdaro.common.converter.util;

import java.lang.reflect.Type;

import org.springframework.core.GenericTypeResolver;
import org.springframework.core.ResolvableType;

public class Types {

    public static Class<?> extractClass(Type type, Class<?> contextClass) {
        return ResolvableType.forType(GenericTypeResolver.resolveType(type, contextClass)).resolve(Object.class);
    }
}
