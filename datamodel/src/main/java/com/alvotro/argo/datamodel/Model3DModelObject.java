/*
 * Model entity type for 3D models; it adds no fields and differs from the base entity only in the
 * display name it reports.
 */
package com.alvotro.argo.datamodel;

import java.util.Set;

public class Model3DModelObject extends ModelAbstractEntity {
	private static final long serialVersionUID = 8115009779252415657L;

	public Model3DModelObject() {
	}

	public Model3DModelObject(ModelAbstractEntity src) throws CloneNotSupportedException {
		super(src);
	}

	/**
	 * The implicit super() sets up the base fields, such as the change time, before the ID and
	 * name are set.
	 */
	public Model3DModelObject(String id, String descriptiveName) {
		setId(id);
		setDescriptiveName(descriptiveName);
	}

	public Model3DModelObject(String id, String descriptiveName, Set<String> childrenIDs) {
		this(id, descriptiveName);
		setChildrenIDs(childrenIDs);
	}

	@Override
	public String getModelEntityName() {
		return "3D Model";
	}

}
