/*
 * Parses the templates XML into a list of profiles and exposes them as a map from template name to
 * profile, which other profiles look up through their template field.
 */
package com.vmware.vcloud.placement.simulator.inventory;

import com.thoughtworks.xstream.XStream;
import com.vmware.vcloud.logging.Logger;
import com.vmware.vcloud.logging.helper.LoggerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class InventoryTemplates {

   private static final Logger logger = LoggerHelper.getLogger(
            InventoryTemplates.class.getName());

   private final ArrayList<Profile> entities;

   public InventoryTemplates() {
      entities = new ArrayList<>();
   }

   private HashMap<String, Profile> getTemplates() {
      HashMap<String, Profile> templateMap = new HashMap<>();
      for (Profile temp : entities) {
         // Entries with the same name overwrite each other, so the last one in the list wins.
         templateMap.put(temp.name, temp);
      }
      return templateMap;
   }

   public static HashMap<String, Profile> loadTemplates(final String path,
            final XStream xstream) {
      InventoryTemplates templates = null;
      try (InputStream stream = ClassLoader.getSystemResourceAsStream(path)) {
         templates = (InventoryTemplates) xstream.fromXML(stream);
         stream.close();
      } catch (IOException e) {
         logger.debug(e.toString());
      }
      // Callers get null rather than an empty map when reading failed.
      if (templates != null) {
         return templates.getTemplates();
      } else {
         return null;
      }

   }

}
