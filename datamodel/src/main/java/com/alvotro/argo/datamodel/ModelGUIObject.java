/*
 * Model entity type for GUI objects; it adds no fields and differs from the base entity only in
 * the display name it reports.
 */
package com.alvotro.argo.datamodel;

import java.util.Set;

public class ModelGUIObject extends ModelAbstractEntity {
	private static final long serialVersionUID = 8115009779252415657L;

	public ModelGUIObject() {
	}

	/**
	 * Copies only the base fields, through copyFrom.
	 */
	public ModelGUIObject(ModelAbstractEntity src) throws CloneNotSupportedException {
		super(src);
	}

	public ModelGUIObject(String id, String descriptiveName) {
		setId(id);
		setDescriptiveName(descriptiveName);
	}

	public ModelGUIObject(String id, String descriptiveName, Set<String> childrenIDs) {
		this(id, descriptiveName);
		setChildrenIDs(childrenIDs);
	}

	@Override
	public String getModelEntityName() {
		return "GUI";
	}

}
