package com.vmware.vcloud.placement.dao;

import com.vmware.vcloud.api.presentation.entity.reservation.Reservation;
import com.vmware.vcloud.common.model.placement.PlacementSubjectItemType;

import java.net.URI;
import java.util.List;

/**
 * A placement subject is kept per pair of subject URI and hub URI, and it holds items. Source URIs
 * from generateSourceUri encode subject, item and item type. updatePlacementSubjectTargets parses
 * that same form from reservation source URIs, so the two must stay in step.
 */
public interface PlacementSubjectDao {
    /**
     * Adds a subject item to the subject model which includes vc items, estate items etc..
     * @param subjectUri A unique identifier for the placement subject
     * @param hubUri The uri of the hub associate with the placement subject change
     * @param itemUri The uri of the subject item being added. Can be vc entity uri, estate uri etc...
     * @param itemType The type of the item being added.
     * @param existingItem True if the item is considered an existing placement item.
     */
    public void addPlacementSubjectItem(URI subjectUri, URI hubUri, URI itemUri,
            PlacementSubjectItemType itemType, boolean existingItem);

    /**
     * Gets all source uris on subject items on the specified subject that are not registered on
     * the specified hub.
     * @param subjectUri A unique identifier for the placement subject
     * @param hubUri The uri of the hub to exclude.
     * @return The source URIs
     */
    public List<URI> getSourceUrisForSubjectsNotOnHub(URI subjectUri, URI hubUri);

    /**
     * Gets all source uris on subject items on the specified subject.
     * @param subjectUri A unique identifier for the placement subject
     * @return The source URIs
     */
    public List<URI> getSourceUrisForSubject(URI subjectUri);

    /**
     * Generates a source URI from a unique subject identifier and the item.  Note that this URI
     * is not guaranteed to exist in the data store.
     * @param subjectUri The subject URI
     * @param itemUri The item URI
     * @param itemType the Item type
     * @return The source URI
     */
    public URI generateSourceUri(URI subjectUri, URI itemUri, PlacementSubjectItemType itemType);

    /**
     * Updates placement subject items which have matching source URIs to the provided list of
     * reservation instances.
     * @param hubUri The hub uri.
     * @param reservations The list of reservations to update placement subject items on.
     */
    public void updatePlacementSubjectTargets(URI hubUri, List<Reservation> reservations);

    /**
     * Removes all placement subjects associated with a subject URI
     * @param subjectUri
     */
    public void removePlacementSubjects(URI subjectUri);

    /**
     * Returns the Placement subject context info
     * @param subjectId The subject id.
     */
    public PlacementSubjectContextInfo getPlacementSubjectContextInfo(String subjectId);
}
