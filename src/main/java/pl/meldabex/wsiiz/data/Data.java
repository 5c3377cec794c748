/*
 * Runtime field annotation that marks entity fields as database columns, with an optional column
 * name and primary-key and auto-increment flags.
 */
package pl.meldabex.wsiiz.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Data {
    String name() default "";

    boolean primaryKey() default false;

    boolean autoIncrement() default false;
}
