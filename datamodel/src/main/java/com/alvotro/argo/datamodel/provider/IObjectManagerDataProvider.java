package com.alvotro.argo.datamodel.provider;

/**
 * Interface provides methods exposed by 
 * cameras provider.
 * 
 *
 */
public interface IObjectManagerDataProvider extends IModelDataProvider {

   /** Name of EventAdmin notification topic for OM */ 
   public static final String OM_SERVER_UPDATE_NOTIFICATION = "com/alvotro/argo/datamodel/server/om/updates";
   
   /**
    * Method to get camera for event.
    */
   public String getCameraID(String eventId) throws Exception;
}
