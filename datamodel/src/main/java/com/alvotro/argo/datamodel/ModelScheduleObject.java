package com.alvotro.argo.datamodel;

import java.util.Set;

/**
 * GUI model class: schedule entity within GUI objects tree.
 *
 */
public class ModelScheduleObject extends ModelAbstractEntity {

   private static final long serialVersionUID = 8115009779252415657L;

   /**
    * Standard constructor.
    */
   public ModelScheduleObject() {
   }

   /**
    * Copy constructor.
    */
   public ModelScheduleObject(ModelAbstractEntity src) throws CloneNotSupportedException {
      // Copies the source's base-class state.
      super(src);
   }

   /**
    * Creates a new model object for further use.
    * 
    * @param id model ID 
    * @param name caption for user 
    */
   public ModelScheduleObject(String id, String name) {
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
   public ModelScheduleObject(String id, String name, Set<String> childrenIDs) {
      // Chains to the two-argument constructor, so id and name are set before the children IDs.
      this(id, name);
      setChildrenIDs(childrenIDs);
   }

   @Override
   public String getModelEntityName() {
      // Fixed label for this entity kind; each sibling class returns its own.
      return "Schedule";
   }

}
