package com.alvotro.argo.datamodel;

/**
 * Notification interface.
 */
public interface ModelReplicaChangeListener {

   /**
    * Method called on model replica update.
    * 
    * @param currentSize local replica size
    * @param replicaTargetSize replica target size
    */
   public void onModelReplicaUpdate(long currentSize, long replicaTargetSize);
   
   /**
    * Method called on model replica element removal.
    * 
    * @param objectID object ID to be removed
    */
   public void onModelReplicaElementRemoval(String objectID);
}
