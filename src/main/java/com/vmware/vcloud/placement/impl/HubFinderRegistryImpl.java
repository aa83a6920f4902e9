package com.vmware.vcloud.placement.impl;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.api.HubFinderRegistry;
import com.vmware.vcloud.placement.api.PlacementHubFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a list of PlacementHubFinder instances that can be registered and removed at any time, and
 * hands out a copy sorted by execution order. The backing CopyOnWriteArrayList lets registration
 * run while another thread copies the list in getHubFinders.
 */
public class HubFinderRegistryImpl implements HubFinderRegistry {

    private final List<PlacementHubFinder> hubFinders;

    private final Logger logger;

    public HubFinderRegistryImpl() {
        logger = LoggerHelper.getLogger(HubFinderRegistryImpl.class.getName());
        hubFinders = new CopyOnWriteArrayList<PlacementHubFinder>();
    }

    /**
     * Appends every finder through registerHubFinder without clearing earlier ones; adding the
     * same finder twice keeps both entries.
     */
    public void setHubFinders(final Collection<PlacementHubFinder> hubFinders) {
        for (PlacementHubFinder hubFinder : hubFinders) {
            registerHubFinder(hubFinder);
        }
    }

    /**
     * Gets the currently registered hub finders, sorted by their
     * assigned execution order.
     */
    @Override
    public Collection<PlacementHubFinder> getHubFinders() {
        List<PlacementHubFinder> result = new ArrayList<PlacementHubFinder>();
        result.addAll(hubFinders);

        // Sorts ascending by execution order; Collections.sort is stable, so finders with equal
        // order stay in registration order. If the sort compares two finders that both use
        // Long.MAX_VALUE, it throws IllegalArgumentException and getHubFinders fails.
        Collections.sort(result, new Comparator<PlacementHubFinder>() {
            @Override
            public int compare(PlacementHubFinder finderOne, PlacementHubFinder finderTwo) {
                //Do a proper long comparison
                int result = Long.compare(finderOne.getExecutionOrder(), finderTwo.getExecutionOrder());
                if (result == 0 && finderOne.getExecutionOrder() == Long.MAX_VALUE) {
                    throw new IllegalArgumentException("Only one hub finder should have the order of Long.MAX_VALUE");
                }
                return result;
            }
        });

        return result;
    }

    @Override
    public void registerHubFinder(PlacementHubFinder finder) {
        logger.debug("Registering finder: {0}", finder.getClass().getSimpleName());
        hubFinders.add(finder);
    }

    public void unRegisterHubFinder(PlacementHubFinder finder) {
        logger.debug("Un-registering finder: {0}", finder.getClass().getSimpleName());
        // Removes only the first matching entry, compared with equals.
        hubFinders.remove(finder);
    }
}
