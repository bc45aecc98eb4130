/*
 * Model entity type for external objects; it adds no fields and differs from the base entity only
 * in the display name it reports.
 */
package com.alvotro.argo.datamodel;

import java.util.Set;

public class ModelExternalObject extends ModelAbstractEntity {
	private static final long serialVersionUID = 8115009779252415657L;

	public ModelExternalObject() {
	}

	public ModelExternalObject(ModelAbstractEntity src) throws CloneNotSupportedException {
		super(src);
	}

	/**
	 * The implicit super() sets up the base fields, such as the change time, before the ID and
	 * name are set.
	 */
	public ModelExternalObject(String id, String descriptiveName) {
		setId(id);
		setDescriptiveName(descriptiveName);
	}

	public ModelExternalObject(String id, String descriptiveName, Set<String> childrenIDs) {
		this(id, descriptiveName);
		setChildrenIDs(childrenIDs);
	}

	@Override
	public String getModelEntityName() {
		return "External";
	}

}
