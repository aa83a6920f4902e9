/*
 * Stand-in for the cell's activity future (com.vmware.vcloud.activity.ActivityFuture): the future
 * an activity run by ActivityTemplate completes with its result or its failure.
 */
package com.vmware.vcloud.activity;

import java.util.concurrent.Future;

/**
 * The outcome of an activity.
 */
public interface ActivityFuture<T> extends Future<T> {
}
