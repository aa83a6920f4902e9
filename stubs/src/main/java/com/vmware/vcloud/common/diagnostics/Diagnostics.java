/*
 * Stand-in for the cell's diagnostics annotation (com.vmware.vcloud.common.diagnostics.Diagnostics):
 * a marker on methods that the cell traces. Nothing reads it here.
 */
package com.vmware.vcloud.common.diagnostics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method for diagnostic tracing.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Diagnostics {
}
