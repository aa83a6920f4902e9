/*
 * Event that only logs the creation of each VM rule group in its list.
 */
package com.vmware.vcloud.placement.simulator.event;

import com.vmware.vcloud.placement.simulator.CloudSimulator;
import com.vmware.vcloud.placement.simulator.impl.VmRuleGroup;

import java.util.ArrayList;

public class CreateVmRuleGroupsEvent extends Event{
    
    ArrayList<VmRuleGroup> vmRuleGroups;
    
    public CreateVmRuleGroupsEvent(long time, 
            ArrayList<VmRuleGroup> vmRuleGroups) {
        super(time);
        this.vmRuleGroups = vmRuleGroups;
    }
    

    /**
     * Simulator state is not touched and printDotFile is never called, so this event adds no
     * snapshot or pause.
     */
    public void run(CloudSimulator cloudSimulator) {
        for (VmRuleGroup vmRuleGroup : vmRuleGroups) {
            getLogger().info("[{0}]\tCreate VmRuleGroup[{1}].",
                    new Object[] {getTimeStamp(), vmRuleGroup.getId()});
        }

    }

}
