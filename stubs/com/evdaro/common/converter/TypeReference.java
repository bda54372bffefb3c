// Stand-in for the maker's converter library: the target type of a conversion, taken from the subclass's type argument.
package com.evdaro.common.converter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.springframework.core.ResolvableType;

public abstract class TypeReference<T> {

    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public static <K, V> TypeReference<Map<K, V>> mapType(Class<K> keyType, Class<V> valueType) {
        Type type = ResolvableType.forClassWithGenerics(Map.class, keyType, valueType).getType();
        return new TypeReference<Map<K, V>>() {
            @Override
            public Type getType() {
                return type;
            }
        };
    }
}
