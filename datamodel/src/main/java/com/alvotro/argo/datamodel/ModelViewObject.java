package com.alvotro.argo.datamodel;

import java.util.Set;

/**
 * GUI model class: folder entity within GUI objects tree.
 *
 */
public class ModelViewObject extends ModelAbstractEntity {

   private static final long serialVersionUID = 8115009779252415657L;

   /** View data */
   private String data = new String();
   
   /**
    * Standard constructor.
    */
   public ModelViewObject() {
   }

   /**
    * Copy constructor.
    */
   public ModelViewObject(ModelAbstractEntity src) throws CloneNotSupportedException {
      // Field initializers run after super returns, so data starts as an empty string here
      // whatever src holds.
      super(src);
   }

   /**
    * Creates a new model object for further use.
    * 
    * @param id model ID 
    * @param name caption for user 
    */
   public ModelViewObject(String id, String name) {
      // Fields are set through the inherited setters; data keeps its empty default.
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
   public ModelViewObject(String id, String name, Set<String> childrenIDs) {
      this(id, name);
      setChildrenIDs(childrenIDs);
   }

   @Override
   public String getModelEntityName() {
      // Fixed label for this entity kind.
      return "View";
   }

   public String getData() {
      return data;
   }

   /**
    * Stored as given, null included, and no property change is fired.
    */
   public void setData(String data) {
      this.data = data;
   }

}
