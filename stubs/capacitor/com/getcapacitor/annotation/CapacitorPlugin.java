// Stand-in for Capacitor (com.getcapacitor), whose Android runtime is not served here.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The plugin's name, as the web side calls it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();
}
