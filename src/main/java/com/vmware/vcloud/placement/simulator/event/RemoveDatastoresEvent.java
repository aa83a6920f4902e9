/*
 * Event that removes a batch of datastores from the simulator in list order. It logs and dumps
 * after each removal.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.Datastore;

import java.util.ArrayList;

public class RemoveDatastoresEvent extends Event{
    ArrayList<Datastore> datastoreList;
    
    public RemoveDatastoresEvent (long time, ArrayList<Datastore> datastores) {
        super(time);
        this.datastoreList = datastores;
    }


    public void run(CloudSimulator cloudSimulator) {
        for (Datastore datastore : datastoreList) {
            cloudSimulator.removeDatastore(datastore);
            getLogger().info("[{0}]\tRemove datastore[{1}] from the cloud.",
                    new Object[] {getTimeStamp(), datastore.getId()});
            // The dump runs once per datastore, so a batch of three datastores writes three
            // snapshots and, in manual mode, waits three times.
            printDotFile(cloudSimulator);
        }
    }
    

}
