/*
 * Event that adds a batch of datastores to the simulator in list order and logs each one.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.Datastore;

import java.util.ArrayList;

public class AddDatastoresEvent extends Event {
    ArrayList<Datastore> datastoreList;
    
    public AddDatastoresEvent (long time, ArrayList<Datastore> datastores) {
        super(time);
        this.datastoreList = datastores;
    }


    public void run(CloudSimulator cloudSimulator) {
        for (Datastore datastore : datastoreList) {
            cloudSimulator.addDatastore(datastore);
            getLogger().info("[{0}]\tAttach datastore[{1}] to the cloud.",
                    new Object[] {getTimeStamp(), datastore.getId()});
            // The dump runs once per datastore, so in manual mode the run pauses after every
            // single addition, not after the batch.
            printDotFile(cloudSimulator);
        }
    }
}
