/*
 * Persists placement subjects, keyed by subject URI and hub URI, together with the items added to
 * them. It encodes each item as a source URI whose query carries the subject URI, item URI and
 * item type. updatePlacementSubjectTargets parses that query back with splitQuery to find the item
 * whose target it should set. Read methods run in their own read-only transactions, while adding
 * and removing join the caller's transaction.
 */
package com.vmware.vcloud.placement.dao.impl;

import com.vmware.vcloud.api.presentation.entity.reservation.Reservation;
import com.vmware.vcloud.common.model.BaseObjectId;
import com.vmware.vcloud.common.model.VAppVmModel;
import com.vmware.vcloud.common.model.placement.PlacementSubjectItemModel;
import com.vmware.vcloud.common.model.placement.PlacementSubjectItemType;
import com.vmware.vcloud.common.model.placement.PlacementSubjectModel;
import com.vmware.vcloud.common.repository.RepositoryTemplate;
import com.vmware.vcloud.placement.dao.PlacementSubjectContextInfo;
import com.vmware.vcloud.placement.dao.PlacementSubjectDao;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class PlacementSubjectDaoImpl implements PlacementSubjectDao {
    private static final String SUBJECT_URI_KEY = "subjectUri";
    private static final String ITEM_URI_KEY = "itemUri";
    private static final String ITEM_TYPE_KEY = "itemType";

    /**
     * For example, subject "urn:s", item "urn:i" and type X give
     * "urn:/storageFabric?subjectUri=urn:s&itemUri=urn:i&itemType=X".
     */
    public static final String SOURCE_URI_FORMAT = "urn:/storageFabric?" + SUBJECT_URI_KEY
            + "=%s&" + ITEM_URI_KEY + "=%s&"
            + ITEM_TYPE_KEY + "=%s";

    @Autowired
    private RepositoryTemplate repositoryTemplate;

    /**
     * REQUIRED joins the caller's transaction, so the find-or-create and the item addition commit
     * or roll back with it.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void addPlacementSubjectItem(URI subjectUri, URI hubUri, URI itemUri, 
        PlacementSubjectItemType itemType, boolean existingItem) {
        // Items hang off the subject model for this exact subject and hub pair, which is created
        // on first use.
        PlacementSubjectModel placementSubject = findOrCreatePlacementSubject(subjectUri, hubUri);
        placementSubject.addItem(itemUri, itemType, existingItem, null);
    }
    
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    public List<URI> getSourceUrisForSubject(URI subjectUri) {
        DetachedCriteria criteria = DetachedCriteria.forClass(PlacementSubjectItemModel.class);
        criteria.createAlias("placementSubject", "placementSubject");
        criteria.add(Restrictions.eq("placementSubject.subjectUri", subjectUri));
        
        List<PlacementSubjectItemModel> subjectItems = repositoryTemplate.findByCriteria(criteria);
        List<URI> sourceUri = new ArrayList<URI>();        
        for (PlacementSubjectItemModel item : subjectItems) {
            sourceUri.add(generateSourceUri(subjectUri, item.getItemUri(), item.getItemType()));
        }
        return sourceUri;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    public List<URI> getSourceUrisForSubjectsNotOnHub(URI subjectUri, URI hubUri) {
        DetachedCriteria criteria = DetachedCriteria.forClass(PlacementSubjectItemModel.class);
        criteria.createAlias("placementSubject", "placementSubject");
        criteria.add(Restrictions.eq("placementSubject.subjectUri", subjectUri));

        List<PlacementSubjectItemModel> subjectItems = repositoryTemplate.findByCriteria(criteria);

        // Map the source uri to the hubs which have subject items pointing at that source uri.
        Map<URI, List<URI>> sourceToHubs = new HashMap<>();
        for (PlacementSubjectItemModel subjectItem : subjectItems) {
            URI sourceUri = generateSourceUri(subjectUri, subjectItem.getItemUri(), subjectItem.getItemType());

            if (!sourceToHubs.containsKey(sourceUri)) {
                sourceToHubs.put(sourceUri, new ArrayList<URI>());
            }

            sourceToHubs.get(sourceUri).add(subjectItem.getHubUri());
        }

        List<URI> sourceUris = new ArrayList<>();
        for (Map.Entry<URI, List<URI>> entry : sourceToHubs.entrySet()) {
            // A source is left out if any hub holding it equals hubUri. For example, S on [H1,H2]
            // with hubUri H1 is excluded, and T on [H2] is kept. The result order follows HashMap
            // iteration.
            if (entry.getValue().contains(hubUri)) {
                continue;
            }

            sourceUris.add(entry.getKey());
        }

        return sourceUris;
    }

    @Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
    public URI generateSourceUri(URI subjectUri, URI itemUri, PlacementSubjectItemType itemType) {
        // Escape '#' so the nested URIs stay within the query part
        String subjectUriString = subjectUri.toString().replace("#", "%23");
        // For example, "urn:a#b" becomes "urn:a%23b". Without this, the part after '#' would
        // become the fragment instead of query data.
        String itemUriString = itemUri.toString().replace("#", "%23");
        
        return URI.create(String.format(SOURCE_URI_FORMAT, subjectUriString, itemUriString, itemType));
    }
    
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updatePlacementSubjectTargets(URI hubUri, List<Reservation> reservations) {
        for (Reservation reservation : reservations) {
            Map<String,String> sourceParams = splitQuery(reservation.getSourceUri());
            DetachedCriteria criteria = DetachedCriteria.forClass(PlacementSubjectItemModel.class);
            criteria.createAlias("placementSubject", "placementSubject");
            criteria.add(Restrictions.eq("placementSubject.subjectUri", URI.create(sourceParams.get(SUBJECT_URI_KEY))));
            criteria.add(Restrictions.eq("placementSubject.hubUri", hubUri));
            criteria.add(Restrictions.eq("itemUri", URI.create(sourceParams.get(ITEM_URI_KEY))));
            criteria.add(Restrictions.eq("itemType", PlacementSubjectItemType.valueOf(sourceParams.get(ITEM_TYPE_KEY))));
            
            PlacementSubjectItemModel item = repositoryTemplate.findUniqueByCriteria(criteria);
            item.updateTargetUri(reservation.getTargetUri());            
        }
        
    }

    /**
     * Deletes, with one bulk statement, every subject row with this URI across all hubs.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void removePlacementSubjects(URI subjectUri) {
        Objects.requireNonNull(subjectUri, "subjectUri");
        
        DetachedCriteria criteria = DetachedCriteria.forClass(PlacementSubjectModel.class);
        criteria.add(Restrictions.eq("subjectUri", subjectUri));
        repositoryTemplate.delete("delete from PlacementSubjectModel where subjectUri = :subjectUri", 
            Collections.singletonMap("subjectUri", (Object) subjectUri));
    }

    /**
     * The subject id must be a UUID string; UUID.fromString throws IllegalArgumentException
     * otherwise. Returns null when no vApp VM has that id.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Override
    public PlacementSubjectContextInfo getPlacementSubjectContextInfo(String subjectId) {
        Objects.requireNonNull(subjectId);
        
        DetachedCriteria criteria = DetachedCriteria.forClass(VAppVmModel.class);
        criteria.add(Restrictions.eq("id", BaseObjectId.from(UUID.fromString(subjectId))));
        VAppVmModel vAppVmModel = 
                        (VAppVmModel)repositoryTemplate.findUniqueByCriteria(criteria);
        if (vAppVmModel == null) {
            return null;
        }
        // Argument order must match the constructor: provider VDC, org, org VDC, VM id, then the
        // vApp's configuration type.
        return new PlacementSubjectContextInfo(
                            vAppVmModel.getVApp().getOrgVdc().getProviderVdc().getId(),  
                            vAppVmModel.getVApp().getOrgId(),
                            vAppVmModel.getVApp().getOrgVdc().getId(),
                            vAppVmModel.getId(), 
                            vAppVmModel.getVApp().getConfigurationType());
    }

    /**
     * Looks up the subject unique to this subject and hub pair, and saves a new one only if none
     * exists, so repeated adds reuse one row.
     */
    private PlacementSubjectModel findOrCreatePlacementSubject(URI subjectUri, URI hubUri) {
        DetachedCriteria criteria = DetachedCriteria.forClass(PlacementSubjectModel.class);
        criteria.add(Restrictions.eq("subjectUri", subjectUri));
        criteria.add(Restrictions.eq("hubUri", hubUri));
        
        PlacementSubjectModel placementSubject = repositoryTemplate.findUniqueByCriteria(criteria);
        
        if (placementSubject == null) {
            placementSubject = PlacementSubjectModel.createPlacementSubject(subjectUri, hubUri);
            repositoryTemplate.save(placementSubject);
        }
        
        return placementSubject;
    }
    
    /**
     * Splits the query on '&' and each pair at its first '='. Values keep '%23' as written, and
     * URI.create reads it back as an escaped '#'.
     */
    private Map<String, String> splitQuery(URI uri) {
        String query = uri.getQuery();
        String[] pairs = query.split("&");
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : pairs) {
            int i = pair.indexOf("=");
            values.put(pair.substring(0, i), pair.substring(i+1));
        }
        
        return values;        
    }
}
