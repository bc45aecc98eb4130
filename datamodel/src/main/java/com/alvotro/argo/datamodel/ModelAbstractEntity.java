/*
 * Base entity of the model: an ID, a descriptive name, a deleted flag, a change time and a set of
 * child IDs, plus child and parent lists of resolved entities that a replica fills from those IDs.
 * Setters fire property-change events and return the entity for chaining; copyFrom and the copy
 * constructor copy one entity into another. Equality compares the stored values, while hashing
 * uses only the ID.
 */
package com.alvotro.argo.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelAbstractEntity extends AbstractModelObject {

	private static final long serialVersionUID = 7315383921584216493L;

	/**
	 * Defaults to creation time; copyFrom overwrites it with the source's time.
	 */
	private long changeTimeMillis = System.currentTimeMillis();
	private String id;
	private String descriptiveName;
	private boolean deleted = false;
	/**
	 * Filled from childrenIDs by the replica's rebuildChildren; the ID set, not this list, is what
	 * equality compares.
	 */
	private List<ModelAbstractEntity> children = new ArrayList<ModelAbstractEntity>(); // Children entities
	private Set<String> childrenIDs = new HashSet<String>();
	/**
	 * Filled only during a tree rebuild, which empties it again once the roots are found.
	 */
	private List<ModelAbstractEntity> parents = new ArrayList<ModelAbstractEntity>(); // Parents entities

	public ModelAbstractEntity() {
	}

	public ModelAbstractEntity(ModelAbstractEntity src) throws CloneNotSupportedException {
		this();
		copyFrom(src);
	}

	public ModelAbstractEntity(String id, String descriptiveName) {
		this();
		setId(id);
		setDescriptiveName(descriptiveName);
	}

	public ModelAbstractEntity(String id, String descriptiveName, Set<String> childrenIDs) {
		this(id, descriptiveName);
		setChildrenIDs(childrenIDs);
	}

	public ModelAbstractEntity copyFrom(ModelAbstractEntity src) throws CloneNotSupportedException {

		// Copy fields; collections are copied, their elements are shared
		this.id = src.id;
		this.descriptiveName = src.descriptiveName;
		this.deleted = src.deleted;
		// Reading through the getter means a null set on the source comes over as an empty set.
		this.childrenIDs = new HashSet<String>(src.getChildrenIDs());
		this.changeTimeMillis = src.changeTimeMillis;

		// Parents are not copied, and a null children list on the source leaves this one as it
		// was.
		if (src.children != null) {
			this.children = new ArrayList<ModelAbstractEntity>(src.children);
		}

		return this;
	}

	/**
	 * Ignores change time, children and parents. id and descriptiveName must be non-null on this
	 * side. Equal entities share their id, which hashCode follows.
	 */
	@Override
	public boolean equals(Object obj) {
		// Memory match
		if (obj == null || (!(obj instanceof ModelAbstractEntity))) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Value match
		ModelAbstractEntity entity = (ModelAbstractEntity) obj;
		if (!this.id.equals(entity.id)) {
			return false;
		}
		if (!this.descriptiveName.equals(entity.descriptiveName)) {
			return false;
		}		
		if (this.deleted != entity.deleted) {
			return false;
		}
		if (!this.childrenIDs.equals(entity.childrenIDs)) {
			return false;
		}
		// Same
		return true;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	// Model entity name
	public String getModelEntityName() {
		return "Abstract Object";
	}

	// Access to children, allows changes
	synchronized List<ModelAbstractEntity> getChildrenInternal() {
		// Recreated if null, so callers always get a list they can change.
		if (this.children == null) {
			this.children = new ArrayList<ModelAbstractEntity>();
		}
		return this.children;
	}

	// Access to parents, allows changes
	synchronized List<ModelAbstractEntity> getParentsInternal() {
		if (this.parents == null) {
			this.parents = new ArrayList<ModelAbstractEntity>();
		}
		return this.parents;
	}

	public long getChangeTimeMillis() {
		return this.changeTimeMillis;
	}

	/**
	 * Event names differ in case: this fires "ChangeTimeMillis", setId "id", setDescriptiveName
	 * "DescriptiveName"; a listener registered by name must use the exact spelling.
	 */
	public ModelAbstractEntity setChangeTimeMillis(long changeTimeMillis) {
		Long oldValue = this.changeTimeMillis;
		this.changeTimeMillis = changeTimeMillis;
		firePropertyChange("ChangeTimeMillis", oldValue, changeTimeMillis);
		return this;
	}

	public String getId() {
		return id;
	}
	
	// For entities in general ID and Object ID is the same thing
	public String getObjectId() { 
		return getId();
	}

	public ModelAbstractEntity setId(String id) {
		String oldValue = this.id;
		this.id = id;
		firePropertyChange("id", oldValue, id);
		return this;
	}
	
	// Same as setId
	public ModelAbstractEntity setObjectId(String id) {
		setId(id);
		return this;
	}

	public String getDescriptiveName() {
		return descriptiveName;
	}

	public ModelAbstractEntity setDescriptiveName(String descriptiveName) {
		String oldValue = this.descriptiveName;
		this.descriptiveName = descriptiveName;
		firePropertyChange("DescriptiveName", oldValue, descriptiveName);
		return this;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public ModelAbstractEntity setDeleted(boolean deleted) {
		Boolean oldValue = this.deleted;
		this.deleted = deleted;
		firePropertyChange("deleted", oldValue, deleted);
		return this;
	}

	public synchronized List<ModelAbstractEntity> getChildren() {
		// A read-only view of the live list, so a later rebuild shows through it.
		return Collections.unmodifiableList(getChildrenInternal());
	}

	public synchronized Set<String> getChildrenIDs() {
		if (childrenIDs == null) {
			this.childrenIDs = new HashSet<String>();
		}
		// Never null: a null set is replaced by an empty one before the read-only view is made.
		return Collections.unmodifiableSet(this.childrenIDs);
	}

	public synchronized ModelAbstractEntity setChildrenIDs(Set<String> childrenIDs) {
		Set<String> oldValue = this.childrenIDs;
		// The caller's set is kept by reference and may be null; getChildrenIDs swaps null for an
		// empty set on the next read.
		this.childrenIDs = childrenIDs;
		firePropertyChange("ChildrenIDs", oldValue, childrenIDs);
		return this;
	}
}
