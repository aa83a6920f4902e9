/*
 * Stand-in for the cell's extension-point context
 * (com.vmware.vcloud.common.cell.toolkit.extensibility.ExtensionPointContext).
 */
package com.vmware.vcloud.common.cell.toolkit.extensibility;

/**
 * The context an extension point is invoked in, as validators see it.
 */
public interface ExtensionPointContext {
}
