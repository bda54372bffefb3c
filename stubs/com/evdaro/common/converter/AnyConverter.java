// Stand-in for the maker's converter library: converts a value to a type through Jackson.
// JSON text becomes maps, lists and beans, a map becomes a bean (unknown keys ignored), "8080" an int;
// a string asked for as a string stays as it is, and any other value asked for as a string becomes JSON text.
package com.evdaro.common.converter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;

public class AnyConverter {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T convert(Object value, Class<T> type) {
        return convert(value, (Type) type);
    }

    public static <T> T convert(Object value, TypeReference<T> type) {
        return convert(value, type.getType());
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        JavaType javaType = MAPPER.constructType(type);
        try {
            if (javaType.hasRawClass(String.class)) {
                return (T) (value instanceof String ? value : MAPPER.writeValueAsString(value));
            }
            if (value instanceof String && ((String) value).trim().matches("(?s)[\\[{].*")) {
                return MAPPER.readValue((String) value, javaType);
            }
            return MAPPER.convertValue(value, javaType);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
