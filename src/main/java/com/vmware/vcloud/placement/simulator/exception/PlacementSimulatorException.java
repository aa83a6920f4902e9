/*
 * Wraps a placement simulator failure as an unchecked exception whose message is the name of its
 * error code. It can also carry the PlacementException that caused it. getErrorCode lets a handler
 * branch on the kind of failure. getInternalPlacementException returns null unless the
 * two-argument constructor was used.
 */
package com.vmware.vcloud.placement.simulator.exception;

import com.vmware.pbm.placement.PlacementException;

public class PlacementSimulatorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of failure. Each constant's name becomes the exception message, so renaming a
     * constant changes the message text.
     */
    public enum ErrorCode {
        CLUSTER_ALREADY_ATTACHED,
        CLUSTER_NOT_FOUND,
        CONNECTION_ALREADY_EXISTS,
        CONNECTION_NOT_FOUND,
        DATASTORE_ALREADY_ATTACHED,
        DATASTORE_NOT_FOUND,
        ENTITY_NOT_EMPTY,
        HOST_ALREADY_ATTACHED,
        HOST_NOT_FOUND,
        INPUT_INVALID,
        PLACEMENT_SOLUTION_NOT_FOUND,
        PROFILE_TYPE_MISMATCH,
        PROFILE_TYPE_NOT_FOUND,
        RESOURCE_NOT_ENOUGH,
        RESOURCE_TYPE_INVALID,
        VDISK_ALREADY_ATTACHED,
        VIDSK_ALREADY_DEPLOYED,
        VDISK_NOT_FOUND,
        VM_ALREADY_DEPLOYED,
        VM_NOT_FOUND,
    };

    private final ErrorCode errorCode;
    /**
     * Null when the one-argument constructor is used.
     */
    private final PlacementException internalPlacementException;


    public PlacementSimulatorException(ErrorCode errorCode) {
        // errorCode must be non-null, since calling toString on null throws NullPointerException
        // before any field is set.
        super(errorCode.toString());
        this.errorCode = errorCode;
        this.internalPlacementException = null;
    }

    public PlacementSimulatorException(ErrorCode errorCode, PlacementException ex) {
        // The PlacementException is kept in its own field and is not passed to super as the cause.
        super(errorCode.toString());
        this.errorCode = errorCode;
        this.internalPlacementException = ex;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public PlacementException getInternalPlacementException() {
        return internalPlacementException;
    }

}
