/*
 * Stand-in for the cell's extension-point activity
 * (com.vmware.vcloud.common.cell.toolkit.extensibility.ExtensionPointActivity). In the cell the
 * request goes to each extension over the message bus; here each extension registered with the
 * ExtensibilityDao stand-in answers it in process.
 */
package com.vmware.vcloud.common.cell.toolkit.extensibility;

import com.vmware.vcloud.common.extensibility.dao.ExtensibilityDao;
import com.vmware.vcloud.common.extensibility.model.ExtensibilityPhase;
import com.vmware.vcloud.common.model.BaseObjectId;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * An activity that sends a request to the extensions of a phase and turns their answer into its
 * result R. REQ is the request message, RESP the response message.
 */
public abstract class ExtensionPointActivity<R, REQ, RESP> {

    /**
     * The order in which the extensions of a phase answer.
     */
    public enum InvocationOrder {
        LOWEST_PRIORITY_FIRST(Comparator.comparingInt(ExtensibilityDao.Extension::getPriority));

        private final Comparator<ExtensibilityDao.Extension> order;

        InvocationOrder(Comparator<ExtensibilityDao.Extension> order) {
            this.order = order;
        }
    }

    /**
     * What an activity starts with: the ids of its context and the initial parameters, which the
     * activity reads back through getParameter. It is also the context the validators get.
     */
    public static class InitialState implements Serializable, ExtensionPointContext {

        private static final long serialVersionUID = 1L;

        private final BaseObjectId pvdcId;
        private final BaseObjectId orgId;
        private final BaseObjectId orgVdcId;
        private final URI entityUri;
        private final HashMap<Object, Object> parameters = new HashMap<>();

        protected InitialState(BaseObjectId pvdcId, BaseObjectId orgId, BaseObjectId orgVdcId, URI entityUri) {
            this.pvdcId = pvdcId;
            this.orgId = orgId;
            this.orgVdcId = orgVdcId;
            this.entityUri = entityUri;
        }

        protected void addInitialParameter(Object key, Object value) {
            parameters.put(key, value);
        }
    }

    @Autowired
    private ExtensibilityDao extensibilityDao;

    private final Map<Object, Object> parameters = new HashMap<>();

    /**
     * Runs the cycle: the request goes to each extension of the phase in the invocation order;
     * every validator checks each answer as the extension gave it, then handleExtensionResponse
     * takes it; the last answer, or null when no extension is registered, becomes the activity's
     * result.
     */
    public R run(InitialState state) {
        parameters.putAll(state.parameters);
        REQ request = createExtensionRequest();
        List<ExtensibilityDao.Extension> extensions =
                new ArrayList<>(extensibilityDao.getExtensions(getExtensibilityPhase()));
        extensions.sort(getInvocationOrder().order);
        RESP lastResponse = null;
        for (ExtensibilityDao.Extension extension : extensions) {
            @SuppressWarnings("unchecked")
            RESP response = (RESP) extension.answer(request);
            for (ExtensionResponseValidator<REQ, RESP> validator : getExtensionValidators()) {
                validator.validate(state, request, response);
            }
            lastResponse = handleExtensionResponse(request, response);
        }
        return createActivityResponse(lastResponse);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getParameter(Object key) {
        return (T) parameters.get(key);
    }

    protected void setParameter(Object key, Object value) {
        parameters.put(key, value);
    }

    protected abstract ExtensibilityPhase getExtensibilityPhase();

    protected abstract InvocationOrder getInvocationOrder();

    protected abstract REQ createExtensionRequest();

    protected abstract RESP handleExtensionResponse(REQ sentMessage, RESP responseMessage);

    protected abstract R createActivityResponse(RESP responseMessage);

    protected abstract Set<ExtensionResponseValidator<REQ, RESP>> getExtensionValidators();
}
