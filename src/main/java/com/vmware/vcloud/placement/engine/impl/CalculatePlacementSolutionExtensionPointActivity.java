/*
 * Turns the current placement proposal and assignments into a placement-proposal message for
 * calculate-solution extensions, sends it through the ExtensionPointActivity base, and maps the
 * reply back to subject assignments. The State constructor stores the proposal, assignments and
 * no-assignment error code as initial parameters. createExtensionRequest then stores the outgoing
 * message, which handleExtensionResponse reads back, so it has to run first. Replies are checked
 * by the injected PlacementValidator, and the reply wait comes from configuration with a 60-second
 * default.
 */
package com.vmware.vcloud.placement.engine.impl;

import com.vmware.pbm.placement.PlacementException;
import com.vmware.pbm.placement.impl.PlacementExtensionPointUtility;
import com.vmware.vcloud.common.cell.configuration.ConfigurationService;
import com.vmware.vcloud.common.cell.toolkit.extensibility.ExtensionPointActivity;
import com.vmware.vcloud.common.cell.toolkit.extensibility.ExtensionResponseValidator;
import com.vmware.vcloud.common.extensibility.dao.ExtensibilityDao;
import com.vmware.vcloud.common.extensibility.model.ExtensibilityPhase;
import com.vmware.vcloud.common.extensibility.model.VmExtensibilityPhase;
import com.vmware.vcloud.extensibility.platform.ObjectFactory;
import com.vmware.vcloud.extensibility.platform.PlacementProposalType;
import com.vmware.vcloud.placement.api.PlacementProposal;
import com.vmware.vcloud.placement.api.PlacementSubject;
import com.vmware.vcloud.placement.api.SubjectAssignment;
import com.vmware.vcloud.placement.dao.PlacementSubjectContextInfo;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity for invoking CalculatePlacement extension points.
 *
 */
public class CalculatePlacementSolutionExtensionPointActivity extends
      ExtensionPointActivity<Map<PlacementSubject, SubjectAssignment>, PlacementProposalType, PlacementProposalType> {


   /**
    * Configuration key read by getAmqpTimeout; its value is in milliseconds.
    */
   private static final String CALCULATE_SOLUTION_AMQP_TIMEOUT_KEY = "extensibility.platform.calculate.placement.solution.amqp.timeoutMs";
   /**
    * 60 seconds converted to milliseconds, i.e. 60000, used when the configuration key has no
    * value.
    */
   private static final long DEFAULT_CALCULATE_SOLUTION_REPLY_TIMEOUT = TimeUnit.SECONDS.toMillis(60L);
   
   @Autowired
   protected ExtensibilityDao extensibilityDao;
   @Autowired
   protected ConfigurationService configurationService;
   
   @Autowired
   private PlacementValidator placementValidator;

   /**
    * Keys under which the activity stores and reads its parameters. The first three and the error
    * code are set by State; INITIAL_PLACEMENT_PROPOSAL_EXT_MSG is set only later, in
    * createExtensionRequest.
    */
   public enum CalculateSolutionParameters {
      INITIAL_PLACEMENT_PROPOSAL,
      INITIAL_CURRENT_ASSIGNMENTS,
      INITIAL_PLACEMENT_PROPOSAL_EXT_MSG,
      INITAL_ERROR_CODE_FOR_NO_ASSIGNMENT;       
   }
   
   public static class State extends InitialState {

      private static final long serialVersionUID = 1L;

      /**
       * The context info supplies the provider VDC, org and org VDC ids and the entity URI for the
       * base state. The proposal, assignments and error code become initial parameters that are
       * read back when the request and the activity response are built.
       */
      public State(final PlacementProposal currentProposal,
                   PlacementSubjectContextInfo contextInfo,
                   Map<PlacementSubject, SubjectAssignment> assignments,
                   PlacementException.ErrorCode errorCodeForNoHubAssignment) {
         super(
               contextInfo.getPvdcId(),
               contextInfo.getOrgId(),
               contextInfo.getOrgVdcId(),
               contextInfo.getEntityId().toURI());
         addInitialParameter(CalculateSolutionParameters.INITIAL_PLACEMENT_PROPOSAL, currentProposal);      
         addInitialParameter(CalculateSolutionParameters.INITIAL_CURRENT_ASSIGNMENTS, assignments);
         addInitialParameter(CalculateSolutionParameters.INITAL_ERROR_CODE_FOR_NO_ASSIGNMENT, errorCodeForNoHubAssignment);
      }
   }

   /**
    * Joins the subject ids of every subject proposal with ", " (subjects a and b give "a, b").
    * Throws NullPointerException with the given name if the proposal or its subject-proposal list
    * is null.
    */
   private static String getPlacementSubjectIds(PlacementProposal placementProposal) {
      Objects.requireNonNull(placementProposal, "placementProposal");
      Objects.requireNonNull(placementProposal.getSubjectProposals(), "subjectProposals");

      return placementProposal.getSubjectProposals()
            .stream()
            .map(sp -> sp.getSubject().getId().toString()).collect(Collectors.joining(", "));
   }

   /**
    * A configured value overrides the 60000 ms default.
    */
   protected long getAmqpTimeout() {
      return configurationService.getLong(CALCULATE_SOLUTION_AMQP_TIMEOUT_KEY, DEFAULT_CALCULATE_SOLUTION_REPLY_TIMEOUT);
   }

   protected ExtensibilityPhase getExtensibilityPhase() {
      return VmExtensibilityPhase.Placement.CALCULATE_SOLUTION;
   }

   protected InvocationOrder getInvocationOrder() {
      return InvocationOrder.LOWEST_PRIORITY_FIRST;
   }

   @Override
   protected PlacementProposalType createExtensionRequest() {

      PlacementProposal currentProposal = getParameter(CalculateSolutionParameters.INITIAL_PLACEMENT_PROPOSAL);       
      Map<PlacementSubject, SubjectAssignment> currentAssignments = getParameter(CalculateSolutionParameters.INITIAL_CURRENT_ASSIGNMENTS);
      PlacementException.ErrorCode errorCodeForNoHubAssignment = getParameter(CalculateSolutionParameters.INITAL_ERROR_CODE_FOR_NO_ASSIGNMENT);

      // A fresh factory is used for each request to build the generated message types.
      ObjectFactory objectFactory = new ObjectFactory();
      PlacementProposalType calculatePlacementExtensionMessage =
            PlacementExtensionPointUtility.InternalToGeneratedMapping.createPlacementProposalTypeBasedOnPlacementProposal(
                  currentProposal, currentAssignments, errorCodeForNoHubAssignment, objectFactory);      
      // Kept so handleExtensionResponse can restore the subject proposals and affinity rules that
      // were sent.
      setParameter(CalculateSolutionParameters.INITIAL_PLACEMENT_PROPOSAL_EXT_MSG , calculatePlacementExtensionMessage);
      return calculatePlacementExtensionMessage;
   }

   @Override
   protected PlacementProposalType handleExtensionResponse(PlacementProposalType sentMessage,
         PlacementProposalType responseMessage) {
      PlacementProposalType placementProposalType = getParameter(CalculateSolutionParameters.INITIAL_PLACEMENT_PROPOSAL_EXT_MSG);
      // The reply's subject proposals are replaced in place with those of the sent message, and
      // its affinity rules are overwritten. As a result, any change an extension makes to these
      // parts is discarded, and only the rest of the reply is used.
      responseMessage.getSubjectProposal().clear();
      responseMessage.getSubjectProposal().addAll(placementProposalType.getSubjectProposal());
      responseMessage.setAffinityRules(placementProposalType.getAffinityRules());
      return responseMessage;
   }

   @Override
   protected Map<PlacementSubject, SubjectAssignment> createActivityResponse(PlacementProposalType responseMessage) {

      Map<PlacementSubject, SubjectAssignment> initalAssignments = getParameter(CalculateSolutionParameters.INITIAL_CURRENT_ASSIGNMENTS);

      // With no reply, the assignments passed into State are returned unchanged.
      if (responseMessage == null){
         return initalAssignments;
      }      

      PlacementProposal initialPlacementProposal = getParameter(CalculateSolutionParameters.INITIAL_PLACEMENT_PROPOSAL);

      // The reply is mapped to assignments against the original proposal, not against the reply's
      // own subject list.
      return  PlacementExtensionPointUtility.GeneratedToInternalMapping
            .createAssignementsMapFromResponse(initialPlacementProposal, responseMessage);
   }

   /**
    * PlacementValidator is the only validator applied to replies.
    */
   protected Set<ExtensionResponseValidator<PlacementProposalType, PlacementProposalType>> getExtensionValidators() {
      return Collections.singleton(placementValidator);
   }

}
