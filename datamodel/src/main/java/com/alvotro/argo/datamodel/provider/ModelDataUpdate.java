/*
 * Mutable implementation of IModelDataUpdate: a producer fills the change time, target replica
 * size and entity collection through the setters, and readers get them back through the interface
 * getters.
 */
package com.alvotro.argo.datamodel.provider;

import com.alvotro.argo.datamodel.ModelAbstractEntity;

import java.util.Collection;
import java.util.Collections;

/**
 * Model data update implementation.
 * 
 *
 */
public class ModelDataUpdate implements IModelDataUpdate {

   private static final long serialVersionUID = 4791905500020913988L;
   
   long changeTimeMillis;
   long replicaTargetSize;
   Collection<ModelAbstractEntity> data;


   @Override
   public long getChangeTimeMillis() {
      return changeTimeMillis;
   }


   @Override
   public long getReplicaTargetSize() {
      return replicaTargetSize;
   }


   @Override
   public Collection<ModelAbstractEntity> getData() {
      // Returns a read-only view over the stored collection rather than a copy, so later changes
      // to that collection show through; if data was never set, the wrapper call throws
      // NullPointerException.
      return Collections.unmodifiableCollection(data);
   }

   public void setChangeTimeMillis(long changeTimeMillis) {
      this.changeTimeMillis = changeTimeMillis;
   }


   public void setReplicaTargetSize(long replicaTargetSize) {
      this.replicaTargetSize = replicaTargetSize;
   }


   public void setData(Collection<ModelAbstractEntity> data) {
      this.data = data;
   }

}
