/*
 * Stand-in for the cell's internal-error fault (com.vmware.vcloud.api.presentation.service.InternalServerErrorException).
 */
package com.vmware.vcloud.api.presentation.service;

/**
 * An internal failure of the cell, with the failure that caused it.
 */
public class InternalServerErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
