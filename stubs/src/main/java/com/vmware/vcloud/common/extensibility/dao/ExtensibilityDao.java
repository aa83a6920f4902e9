/*
 * Stand-in for the cell's extension registry (com.vmware.vcloud.common.extensibility.dao.ExtensibilityDao).
 * In the cell extensions are external services reached over the message bus; here an extension is
 * a function from request to response, registered in memory. None is registered by default.
 */
package com.vmware.vcloud.common.extensibility.dao;

import com.vmware.vcloud.common.extensibility.model.ExtensibilityPhase;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The extensions registered for each phase.
 */
public class ExtensibilityDao {

    /**
     * An extension registered for a phase with a priority.
     */
    public static final class Extension {

        private final ExtensibilityPhase phase;
        private final int priority;
        private final Function<Object, Object> function;

        private Extension(ExtensibilityPhase phase, int priority, Function<Object, Object> function) {
            this.phase = phase;
            this.priority = priority;
            this.function = function;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * @return the extension's response to the request
         */
        public Object answer(Object request) {
            return function.apply(request);
        }
    }

    private final List<Extension> extensions = new ArrayList<>();

    /**
     * Registers an extension for the phase. As in the cell, where each response is unmarshalled
     * from the message bus, the extension should return a new message, not the request itself.
     */
    @SuppressWarnings("unchecked")
    public <REQ, RESP> void register(ExtensibilityPhase phase, int priority, Function<REQ, RESP> extension) {
        extensions.add(new Extension(phase, priority, (Function<Object, Object>) extension));
    }

    /**
     * @return the extensions registered for the phase, in registration order
     */
    public List<Extension> getExtensions(ExtensibilityPhase phase) {
        return extensions.stream().filter(e -> e.phase.equals(phase)).collect(Collectors.toList());
    }
}
