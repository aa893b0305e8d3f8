/*
 * Marks a one-argument method as a handler of the event type it takes. The value is the handler's
 * priority: lower runs first, 2 is the default and 4 runs last.
 */
package com.evo.eventapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventTarget {
    byte value() default 2;
}
