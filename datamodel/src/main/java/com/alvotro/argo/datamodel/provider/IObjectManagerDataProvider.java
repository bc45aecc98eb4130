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
    * Method registers a camera by its hardware ID and returns its new object ID.
    */
   public String getCameraID(String HWID) throws Exception;
}
