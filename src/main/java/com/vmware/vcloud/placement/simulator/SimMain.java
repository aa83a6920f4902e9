package com.vmware.vcloud.placement.simulator;

public interface SimMain {
    /**
     * Takes the paths of the cluster, datastore and VM input files.
     */
    public void setUp(String clustersFile, 
          String datastoresFile, String vmFile);
    
    public void run();
   
    public CloudSimulator getCloudSimulator();

    public void setAuto(boolean inMode);
   
}
