/*
 * Stand-in for the cell's future helpers (com.vmware.vcloud.common.future.FutureUtil).
 */
package com.vmware.vcloud.common.future;

import com.vmware.vcloud.api.presentation.service.InternalServerErrorException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Waits for futures.
 */
public final class FutureUtil {

    private FutureUtil() {
    }

    /**
     * Waits for the future to complete.
     *
     * @throws InternalServerErrorException with the message and, as its cause, the failure of the
     *         future, when the future failed
     */
    public static void waitForFuture(Future<?> future, String message) throws InterruptedException {
        try {
            future.get();
        } catch (ExecutionException e) {
            throw new InternalServerErrorException(message, e.getCause());
        }
    }
}
