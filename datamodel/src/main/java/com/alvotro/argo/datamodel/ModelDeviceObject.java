/*
 * Model entity for a device, adding a device type, a device UUID and a set of services to the base
 * fields. copyFrom carries these over only from another device, sharing the services set rather
 * than copying it, and equals compares them after the base fields.
 */
package com.alvotro.argo.datamodel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ModelDeviceObject extends ModelAbstractEntity {
	private static final long serialVersionUID = -8079060747256504608L;
	private String deviceType; // Device type
	/**
	 * Starts as an empty string rather than null, though the full constructor or setUdId can still
	 * set null.
	 */
	private String udId = ""; // Device UUID, if available
	private Set<ModelService> services = new HashSet<ModelService>();

	public ModelDeviceObject() {
	}

	public ModelDeviceObject(ModelAbstractEntity src) throws CloneNotSupportedException {
		// Copied after the field initializers, which would otherwise reset udId and services
		copyFrom(src);
	}

	public ModelDeviceObject(String id, String uuid, String deviceType, String descriptiveName, Set<String> childrenIDs) {
		setId(id);
		setUdId(uuid);
		setDeviceType(deviceType);
		setDescriptiveName(descriptiveName);
		setChildrenIDs(childrenIDs);
	}

	@Override
	public ModelAbstractEntity copyFrom(ModelAbstractEntity src) throws CloneNotSupportedException {
		super.copyFrom(src);
		// From any other entity type only the base fields come over; device type, UUID and
		// services keep their current values.
		if (src instanceof ModelDeviceObject) {
			ModelDeviceObject source = (ModelDeviceObject) src;
			this.deviceType = source.deviceType;
			this.udId = source.udId;
			// Shallow clone
			this.services = source.services;
		}
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		// Memory match
		if (obj == null || (!(obj instanceof ModelDeviceObject))) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Value match
		ModelDeviceObject device = (ModelDeviceObject) obj;
		if (!super.equals(obj)) {
			return false;
		}
		// deviceType and udId must be non-null on this side; services is compared with Set.equals,
		// so it relies on ModelService equality.
		if (!this.deviceType.equals(device.deviceType)) {
			return false;
		}
		if (!this.udId.equals(device.udId)) {
			return false;
		}
		if (!this.services.equals(device.services)) {
			return false;
		}
		// Same
		return true;
	}

	@Override
	public String getModelEntityName() {
		return "Device";
	}

	public String getDeviceType() {
		return this.deviceType;
	}

	public ModelDeviceObject setDeviceType(String deviceType) {
		String oldValue = this.deviceType;
		this.deviceType = deviceType;
		firePropertyChange("DeviceType", oldValue, deviceType);
		return this;
	}

	public String getUdId() {
		return this.udId;
	}

	public ModelDeviceObject setUdId(String uuid) {
		String oldValue = this.udId;
		this.udId = uuid;
		firePropertyChange("udId", oldValue, uuid);
		return this;
	}

	public synchronized Set<ModelService> getServices() {
		// A null set, as after setServices(null), is replaced by an empty one before the read-only
		// view is made.
		if (this.services == null) {
			this.services = new HashSet<ModelService>();
		}
		return Collections.unmodifiableSet(this.services);
	}

	public synchronized ModelDeviceObject setServices(Set<ModelService> services) {
		Set<ModelService> oldValue = this.services;
		// Kept by reference, so later changes the caller makes to the set show here.
		this.services = services;
		firePropertyChange("services", oldValue, services);
		return this;
	}

}
