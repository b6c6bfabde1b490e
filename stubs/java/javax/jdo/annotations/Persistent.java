/*
 * Stand-in for the annotation javax.jdo.annotations.Persistent of the JDO API, which no registry
 * here serves in the 1.0.1 line: marks a field as persistent.
 */
package javax.jdo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Persistent {
}
