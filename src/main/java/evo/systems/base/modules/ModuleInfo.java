/*
 * Declares a module's display name, menu category and description, and the servers it is limited
 * to. Module reads it from its own class once, when it is constructed.
 */
package evo.systems.base.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleInfo {
    String name();

    Category category();

    String description() default "";

    /**
     * Empty means the module runs everywhere.
     */
    ServerRestriction[] restrictedOn() default {};
}
