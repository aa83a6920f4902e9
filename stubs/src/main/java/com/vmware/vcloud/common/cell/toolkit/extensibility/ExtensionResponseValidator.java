/*
 * Stand-in for the cell's extension response check
 * (com.vmware.vcloud.common.cell.toolkit.extensibility.ExtensionResponseValidator).
 */
package com.vmware.vcloud.common.cell.toolkit.extensibility;

/**
 * Checks each extension response of an ExtensionPointActivity; a failed check throws.
 */
public interface ExtensionResponseValidator<REQ, RESP> {

    void validate(ExtensionPointContext context, REQ extensionRequest, RESP extensionResponse);
}
