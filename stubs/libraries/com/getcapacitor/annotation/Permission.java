// Stand-in for Capacitor's annotation (the real library is an Android AAR that Maven can't build).
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Android permissions that a plug-in asks for together under one alias. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String[] strings();

  String alias();
}
