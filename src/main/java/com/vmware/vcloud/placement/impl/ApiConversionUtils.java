/*
 * Converts placement data between the com.vmware.pbm.placement model (T2 in the method names) and
 * the com.vmware.vcloud.placement model (OP). Subjects and their type enums are mapped in both
 * directions. constructPlacementProblem turns T2 subjects and hubs into an OP PlacementProblem.
 * convertOPtoT2PlacementSolution turns the OP solution back into T2 assignments by reconverting
 * each original subject and looking it up, so both directions rely on createUriFromSubjectId
 * giving the same URI for the same id. All methods are static and share only the logger.
 */
package com.vmware.vcloud.placement.impl;

import com.vmware.pbm.placement.ExistingPlacementSubject;
import com.vmware.pbm.placement.ExistingPlacementSubjectData;
import com.vmware.pbm.placement.ExistingVmSubject;
import com.vmware.pbm.placement.ExistingVmSubjectData;
import com.vmware.pbm.placement.PlacementSolution;
import com.vmware.pbm.placement.impl.PlacementSolutionData;
import com.vmware.pbm.placement.impl.SubjectAssignmentData;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.AffinityRule;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.PlacementSubjectData;
import com.vmware.vcloud.placement.api.PlacementSubjectType;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.engine.api.PlacementProblem;
import com.vmware.vcloud.placement.engine.api.PlacementProblemData;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ugly hack to adapt the placement engine classes to the T2 classes to be able 
 * to run on a live system.
 */
public class ApiConversionUtils {

    private static final Logger logger = LoggerHelper.getLogger(ApiConversionUtils.class.getName());

    /**
     * Maps each T2 subject type to the OP constant of the same name; a value not listed falls to
     * the default branch, is logged as an error and yields null.
     */
    public static PlacementSubjectType convertT2toOPPlacementSubjectType(com.vmware.pbm.placement.PlacementSubjectType subjectType) {

        switch (subjectType) {
        case VirtualMachine:
            return PlacementSubjectType.VirtualMachine;
        case NamedDisk:
            return PlacementSubjectType.NamedDisk;
        case VirtualMachineNic:
            return PlacementSubjectType.VirtualMachineNic;
        case Gateway:
            return PlacementSubjectType.Gateway;
        case Media:
            return PlacementSubjectType.Media;
        default:
            break;
        }

        logger.error("Problem converting PlacementSubjectType" + subjectType + ", returning null");
        return null;
    }

    public static PlacementSubject convertT2toOPPlacementSubject(com.vmware.pbm.placement.PlacementSubject subject) {

        URI subjectUri = null;
        URI reservationUri = null;
        boolean isExistingSubject = false;

        // Existing subjects keep their identity URI as the subject URI and get a separate
        // reservation URI built from their id; a new subject has no identity, so the URI encoded
        // from its id serves as both subject and reservation URI.
        if (subject instanceof ExistingVmSubject) {
            subjectUri = ((ExistingVmSubject) subject).getIdentity();
            isExistingSubject = true;
            reservationUri = createUriFromSubjectId(subject.getId());
        } else if (subject instanceof ExistingPlacementSubject) {
            subjectUri = ((ExistingPlacementSubject) subject).getIdentity();
            isExistingSubject = true;
            reservationUri = createUriFromSubjectId(subject.getId());
        } else {// newly created subject
            String subjectId = subject.getId();

            subjectUri = createUriFromSubjectId(subjectId);
            reservationUri = subjectUri;
        }

        // converting from T2 to OP value
        return new PlacementSubjectData(subjectUri, convertT2toOPPlacementSubjectType(subject.getType()), subject.getRequirement(),
                isExistingSubject, reservationUri);

    }

    /**
     * Form-encodes the id as UTF-8 and parses the result as a relative URI, so characters
     * URI.create would reject are escaped first; for example the id "vm 1/a" becomes "vm+1%2Fa".
     * The same id always yields the same URI, which lets the solution converter find reconverted
     * subjects again.
     */
    public static URI createUriFromSubjectId(String subjectId) {
        URI subjectUri;

        try {
            String encodedUri = URLEncoder.encode(subjectId, "UTF-8");
            subjectUri = URI.create(encodedUri);

        } catch (UnsupportedEncodingException uriException) {
            // The fallback URI is the fixed prefix followed by the id's String hash code, which
            // may be negative.
            logger.warn("Subject id " + subjectId + "is not correctly encoded in UTF-8, creating a default id");
            subjectUri = URI.create("defaultSubjectId" + subjectId.hashCode());
        }

        return subjectUri;
    }

    /**
     * Existing VM subjects become ExistingVmSubjectData and other existing subjects
     * ExistingPlacementSubjectData, both given the id URI and its string form as the name; new
     * subjects become T2 PlacementSubjectData whose id is the URI string, so a new T2 id "vm 1"
     * comes back as "vm+1".
     */
    public static com.vmware.pbm.placement.PlacementSubject convertOPtoT2PlacementSubject(PlacementSubject subject) {

        com.vmware.pbm.placement.PlacementSubjectType subjectType = convertOpToT2PlacementSubjectType(subject.getType());
        if (subject.isExistingSubject()) {
            if (PlacementSubjectType.VirtualMachine.equals(subject.getType())) {
                return new ExistingVmSubjectData(
                        subject.getId(), 
                        subject.getId().toString(), //we don't have the real name available. 
                        subject.getRequirements());

            } else {
                return new ExistingPlacementSubjectData(
                        subjectType,
                        subject.getId(), 
                        subject.getId().toString(), //we don't have the real name available. 
                        subject.getRequirements());
            }
        } else {
            return new com.vmware.pbm.placement.PlacementSubjectData(subjectType, subject.getId().toString(), subject.getRequirements());
        }
    }

    /**
     * Converts each subject in list order, so the result has the same order and size as the input.
     */
    public static Collection<com.vmware.pbm.placement.PlacementSubject> convertOPtoT2PlacementSubjects(List<PlacementSubject> subjects) {
        Collection<com.vmware.pbm.placement.PlacementSubject> targetSubjects = new ArrayList<>();

        for (PlacementSubject subject : subjects) {
            targetSubjects.add(convertOPtoT2PlacementSubject(subject));
        }

        return targetSubjects;
    }

    public static PlacementProblem constructPlacementProblem(Set<URI> hubs, Set<com.vmware.pbm.placement.PlacementSubject> subjects) {

        // Builds the problem with no affinity rules; null is passed straight through to
        // PlacementProblemData.
        return constructPlacementProblem(hubs, subjects, null);
    }

    public static PlacementProblem constructPlacementProblem(Set<URI> hubs, Set<com.vmware.pbm.placement.PlacementSubject> subjects,
            List<AffinityRule> affinityRules) {

        // Subjects and hubs are copied from sets into lists, so their order follows the sets'
        // iteration order.
        List<PlacementSubject> targetSubjects = new ArrayList<PlacementSubject>();

        for (com.vmware.pbm.placement.PlacementSubject subject : subjects) {

            PlacementSubject targetSubject = convertT2toOPPlacementSubject(subject);
            targetSubjects.add(targetSubject);
        }

        List<URI> targetHubs = new ArrayList<URI>();
        targetHubs.addAll(hubs);

        return new PlacementProblemData(targetSubjects, affinityRules, targetHubs);
    }

    public static PlacementSolution convertOPtoT2PlacementSolution(Set<com.vmware.pbm.placement.PlacementSubject> subjects,
            com.vmware.vcloud.placement.api.PlacementSolution solution) {

        // Only T2 subjects whose reconverted OP form is a key in the solution's assignment map get
        // a T2 assignment; a match depends on PlacementSubject equality treating the new
        // conversion as equal to the one the engine used, and unassigned subjects are left out of
        // the result.
        Map<PlacementSubject, SubjectAssignment> assignments = solution.getAssignments();

        Set<com.vmware.pbm.placement.SubjectAssignment> targetAssignments = new HashSet<com.vmware.pbm.placement.SubjectAssignment>();

        for (com.vmware.pbm.placement.PlacementSubject subject : subjects) {

            PlacementSubject targetSubject = convertT2toOPPlacementSubject(subject);
            if (assignments.containsKey(targetSubject)) {
                URI targetHub = assignments.get(targetSubject).getHub();
                // The assignment pairs the original T2 subject, not the converted one, with the
                // hub URI chosen by the engine.
                com.vmware.pbm.placement.SubjectAssignment targetAssignment = new SubjectAssignmentData(subject, targetHub);
                targetAssignments.add(targetAssignment);
            }
        }

        return new PlacementSolutionData(targetAssignments);
    }

    /**
     * Inverse of the T2-to-OP type mapping: same-named constants, with unlisted values logged and
     * returned as null.
     */
    public static com.vmware.pbm.placement.PlacementSubjectType convertOpToT2PlacementSubjectType(PlacementSubjectType subjectType) {

        switch (subjectType) {
        case VirtualMachine:
            return com.vmware.pbm.placement.PlacementSubjectType.VirtualMachine;
        case NamedDisk:
            return com.vmware.pbm.placement.PlacementSubjectType.NamedDisk;
        case VirtualMachineNic:
            return com.vmware.pbm.placement.PlacementSubjectType.VirtualMachineNic;
        case Gateway:
            return com.vmware.pbm.placement.PlacementSubjectType.Gateway;
        case Media:
            return com.vmware.pbm.placement.PlacementSubjectType.Media;
        default:
            break;
        }

        logger.error("Problem converting PlacementSubjectType" + subjectType + ", returning null");
        return null;
    }

}
