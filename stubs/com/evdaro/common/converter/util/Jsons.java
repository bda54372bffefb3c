// Stand-in for the maker's converter library: JSON text helpers.
package com.evdaro.common.converter.util;

public class Jsons {

    public static JsonObject toJsonObject(String json) {
        return JsonObject.toJsonObject(json);
    }
}
