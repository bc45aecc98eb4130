/*
 * Base for model objects that tell java.beans listeners when a property changes. Subclass setters
 * call firePropertyChange, and each public method first makes sure the support object exists, so
 * this works on new instances and on instances restored by serialization.
 */
package com.alvotro.argo.datamodel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

public abstract class AbstractModelObject implements Serializable {

	private static final long serialVersionUID = -6803574529533897700L;
	/**
	 * Being transient, registered listeners are not serialized, so a restored instance starts with
	 * none.
	 */
	private transient PropertyChangeSupport propertyChangeSupport = null;

	protected AbstractModelObject() {
		this.propertyChangeSupport = new PropertyChangeSupport(this);
	}

	// The support object is transient, so it has to be recreated after deserialization
	private synchronized void checkPropertyChangeSupport() {
		if (this.propertyChangeSupport == null) {
			this.propertyChangeSupport = new PropertyChangeSupport(this);
		}
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		checkPropertyChangeSupport();
		this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		checkPropertyChangeSupport();
		this.propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		checkPropertyChangeSupport();
		this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		checkPropertyChangeSupport();
		this.propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * PropertyChangeSupport skips the event when old and new are equal and non-null, so setting id
	 * "a" over "a" notifies nobody, while null over null still fires.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		checkPropertyChangeSupport();
		this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

}
