/*
 * Model entity type for avatars; it adds no fields and differs from the base entity only in the
 * display name it reports.
 */
package com.alvotro.argo.datamodel;

import java.util.Set;

public class ModelAvatarObject extends ModelAbstractEntity {
	private static final long serialVersionUID = 8115009779252415657L;

	public ModelAvatarObject() {
	}

	/**
	 * Copies only the base fields, through copyFrom.
	 */
	public ModelAvatarObject(ModelAbstractEntity src) throws CloneNotSupportedException {
		super(src);
	}

	public ModelAvatarObject(String id, String descriptiveName) {
		setId(id);
		setDescriptiveName(descriptiveName);
	}

	public ModelAvatarObject(String id, String descriptiveName, Set<String> childrenIDs) {
		this(id, descriptiveName);
		setChildrenIDs(childrenIDs);
	}

	@Override
	public String getModelEntityName() {
		return "Avatar";
	}

}
