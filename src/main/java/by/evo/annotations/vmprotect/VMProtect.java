/*
 * Marks a method for the protector, with the level it gets. A plain marker; nothing reads it at
 * run time.
 */
package by.evo.annotations.vmprotect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface VMProtect {
    VMProtectType type();
}
