// Stand-in: a @Nonnull that, unlike jsr305's, may also stand on a type use (List<@Nonnull X>).
package javax.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target( { ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE } )
public @interface Nonnull {
}
