package com.vmware.vcloud.placement.simulator;

public interface SimMain {
    /**
     * Takes the paths of the templates, inventory and scenario input files.
     */
    public void setUp(String templatePath, 
          String inventoryPath, String scenarioPath);
    
    public void run();
   
    public CloudSimulator getCloudSimulator();

    public void setAuto(boolean inMode);
   
}
