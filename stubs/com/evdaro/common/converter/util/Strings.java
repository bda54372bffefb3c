// Stand-in for the maker's converter library: string helpers.
package com.evdaro.common.converter.util;

public class Strings {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
