/*
 * Event record in the model: a priority, a single timestamp or a period, a source and witnesses,
 * notes, a type and a state, and maps of properties and date bookmarks. It keeps a related-object
 * ID apart from the entity ID it inherits, sorts by dateWhen, and equals another event when the
 * IDs match. Only the priority, date, source and user-notes setters fire property-change events;
 * objectName, systemNotes, type, state, witnessIds, properties and bookmarks change silently.
 */
package com.alvotro.argo.datamodel;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ElogEvent extends ModelAbstractEntity implements Comparable<ElogEvent>, Serializable {

	private static final long serialVersionUID = 4101619737756570429L;

	private String objectName;	// friendly object name

	private ElogEventPriority eventPriority;
	private Date dateFrom; // For log period
	private Date dateTo; // For log period
	private Date dateWhen; // For single date event
	private String sourceId; // Event source
	private String[] witnessIds; // Array of entities which witnessed the event
	private String userNotes; // User-entered notes
	private String systemNotes; // Programatically-generated notes
	private String objectId; // Related object ID
	private String type; // Event type
	private String state; // Event state
	private Map<String, String> properties; // Event properties
	private Map<Date, String> bookmarks; // Bookmarks by date

	public ElogEvent() {
	}

	public ElogEvent(ModelAbstractEntity src) throws CloneNotSupportedException {
		super(src);
	}

	/**
	 * The numeric id becomes the string entity ID, so a null id throws NullPointerException; the
	 * system message goes into the inherited descriptive name. Each setter fires an event, but no
	 * listener can be registered yet at this point.
	 */
	public ElogEvent(Long id, ElogEventPriority eventPriority, Date timestamp, String sourceId, String systemMessage, String userNotes) {
		super();
		setId(id.toString());
		setEventPriority(eventPriority);
		setDateWhen(timestamp);
		setSourceId(sourceId);
		setDescriptiveName(systemMessage);
		setUserNotes(userNotes);
	}

	@Override
	public String toString() {
		// String concatenation prints a missing ID or timestamp as null.
		return getId() + ": " + dateWhen;
	}

	@Override
	public boolean equals(Object obj) {
		// Any failure gives false: a null argument fails on getId, a non-event fails the cast, and
		// a null ID on the other event throws too. Only IDs are compared, so the inherited
		// ID-based hashCode stays consistent with this.
		boolean isEqual = false;
		try {
			ElogEvent e = (ElogEvent) obj;
			isEqual = e.getId().equals(getId());
		} catch (Exception e) {
		}
		return isEqual;
	}

	/**
	 * The same Date instance, two nulls, or distinct Date objects holding the same time give 0. A
	 * null dateWhen on only one side throws NullPointerException.
	 */
	@Override
	public int compareTo(ElogEvent o) {
		if (o.getDateWhen() == this.getDateWhen()) {
			return 0;
		}
		return this.getDateWhen().compareTo(o.getDateWhen());
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	/**
	 * Returns the separate objectId field, not the entity ID the base class would return.
	 */
	@Override
	public String getObjectId() {
		return this.objectId;
	}

	@Override
	public ModelAbstractEntity setObjectId(String objectId) {
		this.objectId = objectId;
		return this;
	}

	/**
	 * Only the listed event fields are copied; properties and bookmarks into maps of their own
	 * (a null stays null). objectName and witnessIds keep this object's own values.
	 */
	@Override
	public ModelAbstractEntity copyFrom(ModelAbstractEntity src) throws CloneNotSupportedException {
		// The base part copies ID, name, deleted flag, child IDs, children and change time; the
		// event fields below come over only when the source is itself an ElogEvent.
		super.copyFrom(src);
		if (src instanceof ElogEvent) {
			ElogEvent e = (ElogEvent) src;
			this.eventPriority = e.eventPriority;
			this.dateWhen = e.dateWhen;
			this.dateFrom = e.dateFrom;
			this.dateTo = e.dateTo;
			this.sourceId = e.sourceId;
			this.userNotes = e.userNotes;
			this.systemNotes = e.systemNotes;
			this.objectId = e.objectId;
			this.type = e.type;
			this.state = e.state;
			this.properties = e.properties == null ? null : new HashMap<String, String>(e.properties);
			this.bookmarks = e.bookmarks == null ? null : new HashMap<Date, String>(e.bookmarks);
		}
		return this;
	}

	public ElogEventPriority getEventPriority() {
		return eventPriority;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public Date getDateWhen() {
		return dateWhen;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getUserNotes() {
		return userNotes;
	}

	public void setEventPriority(ElogEventPriority eventPriority) {
		ElogEventPriority oldValue = this.eventPriority;
		this.eventPriority = eventPriority;
		firePropertyChange("eventPriority", oldValue, eventPriority);
	}

	public void setDateWhen(Date timestamp) {
		Date oldValue = this.dateWhen;
		this.dateWhen = timestamp;
		firePropertyChange("dateWhen", oldValue, timestamp);
	}

	public void setDateFrom(Date timestamp) {
		Date oldValue = this.dateFrom;
		this.dateFrom = timestamp;
		firePropertyChange("dateFrom", oldValue, timestamp);
	}

	public void setDateTo(Date timestamp) {
		Date oldValue = this.dateTo;
		this.dateTo = timestamp;
		firePropertyChange("dateTo", oldValue, timestamp);
	}

	public void setSourceId(String sourceId) {
		String oldValue = this.sourceId;
		this.sourceId = sourceId;
		firePropertyChange("sourceId", oldValue, sourceId);
	}

	public void setUserNotes(String userNotes) {
		String oldValue = this.userNotes;
		this.userNotes = userNotes;
		firePropertyChange("userNotes", oldValue, userNotes);
	}

	public String getSystemNotes() {
		return systemNotes;
	}

	public void setSystemNotes(String systemNotes) {
		this.systemNotes = systemNotes;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String[] getWitnessIds() {
		return witnessIds;
	}

	public void setWitnessIds(String[] witnessIds) {
		// The array is kept by reference, so later changes by the caller show here; copyFrom does
		// not carry it over.
		this.witnessIds = witnessIds;
	}

	public void setProperties(Map<String, String> properties) {
		// Kept by reference, unlike copyFrom, which puts the entries into a new map.
		this.properties = properties;
	}

	public void setBookmarks(Map<Date, String> bookmarks) {
		this.bookmarks = bookmarks;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public Map<Date, String> getBookmarks() {
		return bookmarks;
	}

}
