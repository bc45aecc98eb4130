package com.alvotro.argo.datamodel.provider;

import com.alvotro.argo.datamodel.ModelAbstractEntity;

import java.io.Serializable;
import java.util.Collection;

/**
 * Interface provides update object returned by provider.
 *
 *
 */
public interface IModelDataUpdate extends Serializable {

   /**
    * Method gets time of change. Can be used for update precedence.
    * It is checked against other timestamp objects.
    * 
    * @return long with time of change
    */
   public long getChangeTimeMillis();
   
   /**
    * Method returns target size of replica (after applying update).
    * 
    * @return long target replica length
    */
   public long getReplicaTargetSize();
   
   /**
    * Method returns data modified. Those can be either entities are removal
    * candidates.
    * 
    * @return collection of data
    */
   public Collection<ModelAbstractEntity> getData();
   
}
