/*
 * Stand-in for the cell's placement subject store (the database behind PlacementSubjectDao). Every
 * subject is taken as a VM of a plain (not library) vApp in one organisation, org VDC and provider
 * VDC; the other operations need the cell's database and are not supported.
 */
package com.vmware.vcloud.placement.dao.standin;

import com.vmware.ssdc.library.types.ConfigurationType;
import com.vmware.vcloud.api.presentation.entity.reservation.Reservation;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.placement.PlacementSubjectItemType;
import com.vmware.vcloud.placement.dao.PlacementSubjectContextInfo;
import com.vmware.vcloud.placement.dao.PlacementSubjectDao;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Answers the context of any subject; its entity id is derived from the subject id.
 */
public class PlacementSubjectDaoStandIn implements PlacementSubjectDao {

    private final BaseObjectId pvdcId = BaseObjectId.from(UUID.randomUUID());
    private final BaseObjectId orgId = BaseObjectId.from(UUID.randomUUID());
    private final BaseObjectId orgVdcId = BaseObjectId.from(UUID.randomUUID());

    @Override
    public PlacementSubjectContextInfo getPlacementSubjectContextInfo(String subjectId) {
        BaseObjectId entityId = BaseObjectId.from(UUID.nameUUIDFromBytes(subjectId.getBytes(StandardCharsets.UTF_8)));
        return new PlacementSubjectContextInfo(pvdcId, orgId, orgVdcId, entityId,
                ConfigurationType.DEPLOYED_CONFIG.ordinal());
    }

    @Override
    public void addPlacementSubjectItem(URI subjectUri, URI hubUri, URI itemUri,
            PlacementSubjectItemType itemType, boolean existingItem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<URI> getSourceUrisForSubjectsNotOnHub(URI subjectUri, URI hubUri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<URI> getSourceUrisForSubject(URI subjectUri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI generateSourceUri(URI subjectUri, URI itemUri, PlacementSubjectItemType itemType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updatePlacementSubjectTargets(URI hubUri, List<Reservation> reservations) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removePlacementSubjects(URI subjectUri) {
        throw new UnsupportedOperationException();
    }
}
