package com.vmware.vcloud.placement.api;

import java.net.URI;

/**
 * A hub turned down for a subject, with the message saying why.
 */
public interface RejectedHub {

   URI getHub();

   LocalizableMessage getRejectionMessage();
}
