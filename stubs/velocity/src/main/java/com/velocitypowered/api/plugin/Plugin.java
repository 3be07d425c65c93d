// Stand-in of Velocity's API: describes a plug-in's main class. The stand-in proxy reads the same
// values from velocity-plugin.json in the jar, not from this annotation.
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Plugin {
    String id();

    String name() default "";

    String url() default "";

    String description() default "";

    String[] authors() default {};
}
