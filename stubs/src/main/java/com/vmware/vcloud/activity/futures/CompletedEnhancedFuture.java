/*
 * Stand-in for the cell's completed future (com.vmware.vcloud.activity.futures.CompletedEnhancedFuture):
 * a future that is done from the start, with a value or with a failure.
 */
package com.vmware.vcloud.activity.futures;

import com.vmware.vcloud.activity.ActivityFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * An already completed future; get() returns the value or throws an ExecutionException whose
 * cause is the failure.
 */
public class CompletedEnhancedFuture<T> implements ActivityFuture<T> {

    private final T value;
    private final Throwable failure;

    public CompletedEnhancedFuture(T value) {
        this(value, null);
    }

    private CompletedEnhancedFuture(T value, Throwable failure) {
        this.value = value;
        this.failure = failure;
    }

    /**
     * @return a future completed with the failure
     */
    public static <T> CompletedEnhancedFuture<T> failed(Throwable failure) {
        return new CompletedEnhancedFuture<>(null, failure);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() throws ExecutionException {
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }
}
