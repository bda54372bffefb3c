// Stand-in for the maker's framework: shared splitters.
package com.evdaro.framework.core.common.utils;

import com.google.common.base.Splitter;

public class Splitters {

    public static final Splitter SPLITTER_COMMA = Splitter.on(',').trimResults().omitEmptyStrings();
}
