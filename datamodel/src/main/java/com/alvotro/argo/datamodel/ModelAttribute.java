/*
 * Model entity that carries a single string value alongside the base fields, copied by copyFrom
 * and compared by equals.
 */
package com.alvotro.argo.datamodel;

public class ModelAttribute extends ModelAbstractEntity {
	private static final long serialVersionUID = -7945404357672622361L;
	private String value;

	public ModelAttribute() {
	}

	public ModelAttribute(String id, String descriptiveName, String value) {
		setId(id);
		setDescriptiveName(descriptiveName);
		setValue(value);
	}

	@Override
	public ModelAbstractEntity copyFrom(ModelAbstractEntity src) throws CloneNotSupportedException {
		super.copyFrom(src);
		// When the source is another entity type, value keeps its current contents.
		if (src instanceof ModelAttribute) {
			ModelAttribute source = (ModelAttribute) src;
			this.value = source.value;
		}
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		// Memory match
		if (obj == null || (!(obj instanceof ModelAttribute))) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Value match
		ModelAttribute attr = (ModelAttribute) obj;
		// Base fields are compared first, so the ID and name must be non-null here too.
		if (!super.equals(obj)) {
			return false;
		}
		// The value must be non-null on this side; a null value on the other side gives false.
		if (!this.value.equals(attr.value)) {
			return false;
		}
		// Same
		return true;
	}

	@Override
	public String getModelEntityName() {
		return "Model Attribute";
	}

	public String getValue() {
		return value;
	}

	public ModelAttribute setValue(String value) {
		String oldValue = this.value;
		this.value = value;
		firePropertyChange("value", oldValue, value);
		return this;
	}
}
