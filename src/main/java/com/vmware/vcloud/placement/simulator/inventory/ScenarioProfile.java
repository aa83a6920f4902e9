/*
 * Holds the parsed scenario XML as an ordered list of event entries and flattens them into one
 * list of simulator events.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.thoughtworks.xstream.XStream;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;
import com.vmware.vcloud.placement.simulator.event.Event;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ScenarioProfile {

   private static final Logger logger = LoggerHelper.getLogger(ScenarioProfile.class.getName());

   ArrayList<EventProfile> events;

   public ArrayList<Event> getInstances(final HashMap<String, Object> instanceMap,
            final HashMap<String, Profile> templateMap) {

      ArrayList<Event> eventList = new ArrayList<>();

      // Entries are built in list order against the shared instanceMap, so an entry can reference
      // instances created by earlier ones; each entry may add zero or more events.
      for (EventProfile profile : events) {
         eventList.addAll(profile.getEvent(instanceMap, templateMap));
      }
      return eventList;
   }

   public static ScenarioProfile loadScenario(final String path, final XStream xstream) {
      ScenarioProfile profile = null;
      // Same loading pattern as the inventory: classpath lookup, and null after a logged
      // IOException.
      try (InputStream stream = ClassLoader.getSystemResourceAsStream(path)) {
         profile = (ScenarioProfile) xstream.fromXML(stream);
         stream.close();
      } catch (IOException e) {
         logger.debug(e.toString());
      }
      return profile;
   }
}
