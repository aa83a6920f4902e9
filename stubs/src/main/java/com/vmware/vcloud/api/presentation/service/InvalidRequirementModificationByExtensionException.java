/*
 * Stand-in for the cell's fault for invalid requirements from an extension
 * (com.vmware.vcloud.api.presentation.service.InvalidRequirementModificationByExtensionException).
 */
package com.vmware.vcloud.api.presentation.service;

import java.util.Arrays;

/**
 * An extension changed requirements into an invalid form. The message is the message id followed
 * by its arguments.
 */
public class InvalidRequirementModificationByExtensionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidRequirementModificationByExtensionException(MessageId messageId, Object[] args) {
        super(messageId + " " + Arrays.toString(args));
    }
}
