/*
 * Stand-in for the cell's localized message keys (com.vmware.vcloud.api.presentation.service.MessageId).
 */
package com.vmware.vcloud.api.presentation.service;

/**
 * The key of a localized fault message.
 */
public enum MessageId {
    REQUIREMENT_GATHERING_COMPUTATION_ERROR
}
