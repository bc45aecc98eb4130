/*
 * Holds one service entity of the model: an enabled flag, a map of named attributes and a
 * permission bitmask, on top of the fields kept by ModelAbstractEntity. The enabled and attribute
 * setters report old and new values through firePropertyChange, while setPermission changes its
 * field without any event. copyFrom and equals extend the base class versions with these three
 * fields, so a field added here must be handled in both.
 */
package com.alvotro.argo.datamodel;

import java.util.Map;
import java.util.Objects;

/**
 * GUI model class: device entity within GUI objects.
 */
public class ModelService extends ModelAbstractEntity {

   private static final long serialVersionUID = 8942446183091859474L;
   
   private boolean enabled;
   
   private Map<String, ModelAttribute> attributes;
   
   private ModelPermission permission;

   /**
    * Standard constructor.
    */
   public ModelService() {
   }

   /**
    * Copy constructor.
    */
   public ModelService(ModelAbstractEntity src) throws CloneNotSupportedException {
      super(src);
   }

   /**
    * Creates a new model object for further use.
    * 
    * @param id model ID 
    * @param name caption for user 
    */
   public ModelService(String id, String name, boolean enabled, Map<String, ModelAttribute> attributes) {
      // Permission is not set by this constructor and stays null until setPermission is called.
      super();
      setId(id);
      setDescriptiveName(name);
      setEnabled(enabled);
      setAttributes(attributes); 
   }
   
   @Override
   public ModelAbstractEntity copyFrom(ModelAbstractEntity src) throws CloneNotSupportedException {
      // Base fields are copied first; the service fields are copied only when src is itself a
      // ModelService, so another entity type leaves them unchanged.
      super.copyFrom(src);
      if(src instanceof ModelService) {
         ModelService s = ((ModelService)src);
         enabled = s.enabled;
         // A null source permission leaves this object's permission as it was; otherwise this
         // object gets its own clone, while the attributes below share the source's map reference.
         if(s.permission != null) {
            permission = s.permission.clone();
         }
         attributes = s.attributes;
      }
      return this;
   }

   @Override
   public boolean equals(Object obj) {
      if(null == obj || !(obj instanceof ModelService)) {
         return false;
      }
      if(obj == this) {
         return true;
      }
      ModelService o = (ModelService)obj;
      // Permissions count as equal when they hold the same bits; a missing map or permission
      // equals only a missing one.
      if(super.equals(obj) && enabled == o.enabled && Objects.equals(attributes, o.attributes) && 
            Objects.equals(permission, o.permission)) {
         return true;
      }
      return false;
   }
   
   @Override
   public String getModelEntityName() {
      return "Device Service";
   }
   
   public boolean isEnabled() {
      return enabled;
   }
   
   public ModelService setEnabled(boolean enabled) {
      // The old value is read before the assignment so the change event carries both the previous
      // and the new state.
      Boolean oldVal = this.enabled;
      this.enabled = enabled;
      firePropertyChange("enabled", oldVal, enabled);
      return this;
   }

   public Map<String, ModelAttribute> getAttributes() {
      return attributes;
   }

   public ModelService setAttributes(Map<String, ModelAttribute> attributes) {
      Map<String, ModelAttribute> oldVal = this.attributes;
      this.attributes = attributes;
      firePropertyChange("attributes", oldVal, attributes);
      return this;
   }

   public ModelPermission getPermission() {
      return permission;
   }

   public ModelService setPermission(ModelPermission permission) {
      this.permission = permission;
      return this;
   }

}
