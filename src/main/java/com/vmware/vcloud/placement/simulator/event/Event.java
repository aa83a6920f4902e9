/*
 * Base type for timed simulator events. Each event holds a fixed timestamp, a logger for the event
 * package, and a run action applied to the simulator. Subclasses call printDotFile after each
 * change they make. In manual mode that call first waits for a line on standard input.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.simulator.CloudSimulator;

import java.util.Scanner;

public abstract class Event implements Comparable<Event> {
    private final long timeStamp;
    private final Logger logger;
    private final static String DOT_OUT_FILE = "cloud-state.dot";
    
    public Event(long time) {
        this.timeStamp = time;
        this.logger = LoggerHelper.getLogger("com.vmware.vcloud.placement.simulator.event");
    }
    
    public long getTimeStamp() {
        return timeStamp;
    }

    public Logger getLogger() {
        return logger;
    }

    public abstract void run(CloudSimulator cloudSimulator);
    
    /**
     * hasNextLine blocks until a line is typed or input ends. The method then returns at once and
     * leaves the line unread.
     */
    private void waitForUserInput() {
        try {
            Scanner scanner = new Scanner(System.in);
            while (scanner.hasNextLine()) {
                return;
            }
        } catch (Exception e) {
            logger.debug(e.getStackTrace().toString());
        }
    }
    
    public void printDotFile(CloudSimulator cloudSimulator) {
        if (!cloudSimulator.getAuto()) {
            // The auto flag is read again on every call, so switching modes takes effect at the
            // next dump.
            waitForUserInput();
        }
        cloudSimulator.printDotFile(DOT_OUT_FILE);
    }
    
    @Override
    public int 
    compareTo(Event o) {
        // Long comparison avoids the overflow that subtracting timestamps could cause. Equal
        // timestamps compare as 0, so the priority queue does not fix their relative order.
        return Long.valueOf(timeStamp).compareTo(o.getTimeStamp());
    }
}
