package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field filled with a new object whose own Config fields are filled from the same module config (paths stay relative to the module). With isOptional, a missing path leaves it unset. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigStruct {
    String path() default "";

    boolean isOptional() default false;
}
