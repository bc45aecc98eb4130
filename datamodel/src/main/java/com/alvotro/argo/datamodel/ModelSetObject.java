package com.alvotro.argo.datamodel;

import java.util.Set;

/**
 * GUI model class: folder entity within GUI objects tree.
 *
 */
public class ModelSetObject extends ModelAbstractEntity {

   private static final long serialVersionUID = -1866951672758810749L;

   /**
    * Standard constructor.
    */
   public ModelSetObject() {
   }

   /**
    * Copy constructor.
    */
   public ModelSetObject(ModelAbstractEntity src) throws CloneNotSupportedException {
      // Copies the source's base-class state.
      super(src);
   }


   /**
    * Creates a new model object for further use.
    * 
    * @param id model ID 
    * @param name caption for user 
    */
   public ModelSetObject(String id, String name) {
      // Fields are set through the inherited setters, after the base constructor has run.
      super();
      setId(id);
      setDescriptiveName(name);
   }

   /**
    * Creates a new model object for further use.
    * 
    * @param id model ID 
    * @param name caption for user 
    * @param childrenIDs list of children ID's (if any)
    */
   public ModelSetObject(String id, String name, Set<String> childrenIDs) {
      // Chains to the two-argument constructor, so id and name are set before the children IDs.
      this(id, name);
      setChildrenIDs(childrenIDs);
   }

   @Override
   public String getModelEntityName() {
      // Fixed label for this entity kind.
      return "Set";
   }
}
