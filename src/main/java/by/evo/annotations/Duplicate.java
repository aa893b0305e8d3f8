/*
 * Marks a method for the protector to duplicate. A plain marker; nothing reads it at run time.
 */
package by.evo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Duplicate {
}
