// Stand-in for the maker's framework: null-safe helpers.
package com.evdaro.framework.core.common.utils;

import java.util.List;

public class Safes {

    public static String of(String value) {
        return value == null ? "" : value;
    }

    public static <T> T first(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
