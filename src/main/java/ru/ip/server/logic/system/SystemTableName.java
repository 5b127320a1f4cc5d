/*
 * Marks a hook class with the table name under which SystemLogicMapping registers it at runtime.
 */
package ru.ip.server.logic.system;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SystemTableName {
    String name() default "";
}
