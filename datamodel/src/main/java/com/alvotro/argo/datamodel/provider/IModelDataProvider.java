package com.alvotro.argo.datamodel.provider;

/**
 * Interface provides methods for data providers 
 * supporting model replicas.
 * 
 */
public interface IModelDataProvider {

   /**
    * Method returns EA topic to be used for 
    * change notifications.
    * 
    * @return String with topic name
    */
   public String getEventAdminChangeNotificationTopic();
   
   /**
    * Method returns updated data accessor.
    * 
    * @return data updater
    */
   public IModelDataUpdate getEntities();
   
   /**
    * Method returns changed entities as 
    * data update facade.
    * 
    * @param changeTime millis changed occurred
    * @return IModelDataUpdate updates
    * @throws ProviderSnapshotExpired
    */
   public IModelDataUpdate getChangedEntities(long changeTime) throws ProviderSnapshotExpired;
   
   /**
    * Method returns current replica size.
    * 
    * @return replica size
    */
   public long getReplicaSize();

   /**
    * Method returns current role on which instance
    * works.
    * 
    * @return string with role ID
    */
   public String getCurrentClientRole();
   
   /**
    * Thrown by getChangedEntities and carries no fields. Being declared inside an interface, it is
    * implicitly public and static, so no provider instance is needed to create it.
    */
   public class ProviderSnapshotExpired extends Exception { private static final long serialVersionUID = 4802140255640165940L; }
}
