/*
 * Stand-in for the cell's placement subject item kinds
 * (com.vmware.vcloud.common.model.placement.PlacementSubjectItemType).
 */
package com.vmware.vcloud.common.model.placement;

/**
 * The kind of item a placement subject holds; its string form is its name.
 */
public enum PlacementSubjectItemType {
    VC_ENTITY, ESTATE
}
