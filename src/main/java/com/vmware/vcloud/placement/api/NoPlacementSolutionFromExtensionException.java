/*
 * Unchecked exception that carries the explanatory messages and the proposal of the subject left
 * without a hub.
 */
package com.vmware.vcloud.placement.api;

import java.util.List;

/**
 * Unchecked. An extension left a subject without a hub; the messages say why.
 */
public class NoPlacementSolutionFromExtensionException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final List<LocalizableMessage> localizableMessages;
   private final SubjectProposal subjectProposal;

   public NoPlacementSolutionFromExtensionException(List<LocalizableMessage> localizableMessages,
         SubjectProposal subjectProposal) {
      // The detail message is built at once, so subjectProposal and its subject must be non-null
      // or the constructor itself throws a NullPointerException.
      super("No placement solution from extension for subject " + subjectProposal.getSubject().getId()
            + ": " + localizableMessages);
      this.localizableMessages = localizableMessages;
      this.subjectProposal = subjectProposal;
   }

   /**
    * Returns the list as passed in, not a copy.
    */
   public List<LocalizableMessage> getLocalizableMessage() {
      return localizableMessages;
   }

   public SubjectProposal getSubjectProposal() {
      return subjectProposal;
   }
}
