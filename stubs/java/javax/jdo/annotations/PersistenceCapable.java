/*
 * Stand-in for the annotation javax.jdo.annotations.PersistenceCapable of the JDO API, which no
 * registry here serves in the 1.0.1 line: marks a class as persistence-capable.
 */
package javax.jdo.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PersistenceCapable {
}
