/*
 * Drives a simulation. Loaded events sit in a priority queue ordered by timestamp and run earliest
 * first against the simulator. An initial dot-file snapshot is written before the loop, and the
 * elapsed wall time is printed afterwards.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.simulator.CloudSimulator;

import java.util.ArrayList;
import java.util.PriorityQueue;

public class EventQueue {
    
    private final static String DOT_OUT_FILE = "cloud-state.dot";
    private final Logger logger = LoggerHelper.getLogger(EventQueue.class.toString());
    
    PriorityQueue<Event> events = new PriorityQueue<>();
    
    public void addEvent(Event event) {
        events.offer(event);
    }
    
    public Event getNextEvent() {
        return events.poll();
    }


    // Load the initial events
    public void load(ArrayList<Event> eventList) {
       for (Event event : eventList) {
           addEvent(event);
       }
    }

    private static final double MILLISECS_IN_SEC = 1000.0;

    public void run(CloudSimulator cloudSimulator) {
        // The initial snapshot is written directly, without the manual-mode pause that
        // Event.printDotFile applies.
        cloudSimulator.printDotFile(DOT_OUT_FILE);
        Long time1 = System.currentTimeMillis();
        // The emptiness check runs before each poll, so any event offered through addEvent during
        // the run is also processed.
        while (!events.isEmpty()) {
            Event event = getNextEvent();
            event.run(cloudSimulator);
        }
        Long time2 = System.currentTimeMillis();
        // Elapsed time is printed in seconds. Dividing by a double keeps the fraction, so 2500 ms
        // prints 2.5.
        System.out.println((time2.longValue() - time1.longValue()) / MILLISECS_IN_SEC);
    }

}
