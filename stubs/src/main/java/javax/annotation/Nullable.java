// Stand-in: the @Nullable partner of the type-use @Nonnull.
package javax.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target( { ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE } )
public @interface Nullable {
}
