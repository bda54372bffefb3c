// Stand-in for the maker's microkernel library: registers a class as the extension `name` of the extension point `spi`.
package com.evdaro.common.microkernel.auto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoService {

    Class<?> spi();

    String name();
}
