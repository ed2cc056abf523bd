package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field filled with the string at a path of the module's config. defaultValue NONE means no default. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigString {
    String NONE = "\0";

    String path();

    boolean isOptional() default false;

    boolean nullIfMissing() default false;

    String defaultValue() default NONE;
}
