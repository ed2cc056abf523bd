package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A controller class: the mime types of the pages it shows, its preferences file, modal display. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TroposphereController {
    String mimeType() default "";

    String[] mimeTypes() default {};

    String preferences() default "";

    boolean isModal() default false;
}
