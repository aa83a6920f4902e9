package com.vmware.vcloud.placement.dao;

import com.vmware.vcloud.common.model.BaseObjectId;

/**
 * Represents Subject Context info
 */
public class PlacementSubjectContextInfo {

    private final BaseObjectId orgVdcId;
    private final BaseObjectId orgId;
    private final BaseObjectId pvdcId;
    private final BaseObjectId entityId;
    /**
     * Only this constructor exists, so vappVm is always true.
     */
    private final int vAppConfigurationType;
    private final boolean vappVm;


    /**
     * Constructs a PlacementSubjectContextInfo instance for Vapp Vm
     * @param orgVdcId The org vdc Id.
     * @param orgId The org Id.
     * @param pvdcId The Pvdc Id.
     */
    public PlacementSubjectContextInfo(BaseObjectId pvdcId, BaseObjectId orgId,
            BaseObjectId orgVdcId, BaseObjectId entityId, int vAppConfigurationType) {
        // The argument order is pvdcId, orgId, orgVdcId, which is not the field order. Callers
        // must pass the provider VDC first.
        this.pvdcId = pvdcId;
        this.orgId = orgId;
        this.orgVdcId = orgVdcId;
        this.entityId = entityId;
        this.vAppConfigurationType = vAppConfigurationType;
        this.vappVm = true;
    }

    /**
     * Returns the Org Vdc Id.
     */
    public BaseObjectId getOrgVdcId() {
        return orgVdcId;
    }

    /**
     * Returns the  Org Id.
     */
    public BaseObjectId getOrgId() {
        return orgId;
    }

    /**
     * Returns the  Pvdc Id.
     */
    public BaseObjectId getPvdcId() {
        return pvdcId;
    }

    /**
     * Returns the Entity Id.
     */
    public BaseObjectId getEntityId() {
        return entityId;
    }

    /**
     * Returns the vApp configuration type.
     */
    public int getvAppConfigurationType() {
        return vAppConfigurationType;
    }


    /**
     * Returns true if this is about Vapp or VM
     */
    public boolean isVappVm() {
        return vappVm;
    }

}
