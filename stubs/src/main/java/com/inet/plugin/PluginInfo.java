// Stand-in for the reporting engine's plug-in API: the description of a server plug-in.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {
    String id();

    String version();

    String packages() default "";

    String dependencies() default "";

    String optionalDependencies() default "";

    String internal() default "";

    String group() default "";

    String flags() default "";

    String icon() default "";
}
