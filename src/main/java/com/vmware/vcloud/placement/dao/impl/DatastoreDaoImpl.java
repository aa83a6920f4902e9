/*
 * Checks whether a datastore inventory record exists for a datastore reference. It matches the
 * record on both its moref and the id of its vCenter. The query runs in its own read-only
 * transaction.
 */
package com.vmware.vcloud.placement.dao.impl;

import com.vmware.ssdc.val.types.DatastoreVALRef;
import com.vmware.vcloud.common.model.inventory.DatastoreInvModel;
import com.vmware.vcloud.common.repository.RepositoryTemplate;
import com.vmware.vcloud.placement.dao.DatastoreDao;

import java.util.Objects;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class DatastoreDaoImpl implements DatastoreDao {

    @Autowired
    private RepositoryTemplate repositoryTemplate;

    /**
     * REQUIRES_NEW suspends any caller transaction, so this lookup never joins the caller's
     * unflushed changes.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    public boolean datastoreExistsForValRef(DatastoreVALRef datastoreValRef) {
        Objects.requireNonNull(datastoreValRef, "datastore val ref required");

        DetachedCriteria criteria = DetachedCriteria.forClass(DatastoreInvModel.class);
        // The alias joins the vCenter association so the next restriction can filter on its id. A
        // moref alone is only matched within one vCenter.
        criteria.createAlias("virtualCenter", "virtualCenter");
        criteria.add(Restrictions.eq("moref", datastoreValRef.getMoref()));
        criteria.add(Restrictions.eq("virtualCenter.id", datastoreValRef.getVCenterId().getId()));

        DatastoreInvModel datastore = repositoryTemplate.findUniqueByCriteria(criteria);
        // Existence means the unique lookup returned a record.
        return (datastore != null);
    }
}
