// Stand-in for Capacitor (com.getcapacitor), whose Android runtime is not served here.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plugin method that the web side may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
