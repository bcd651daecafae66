// Stand-in for Capacitor's annotation (the real library is an Android AAR that Maven can't build).
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plug-in class: the name the web layer calls it by, and the permissions it may ask for. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  String name();

  Permission[] permissions() default {};
}
