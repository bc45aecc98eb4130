/*
 * Supplies event-log entries to the generic data provider through dbHelper, either all events for
 * a role or those changed since a given time, and lets authenticated callers add, update and
 * search events. Adds and updates are checked against links, the caller's current role's map of
 * object descriptors: an event is accepted only when its object id is a key there. Searches pass
 * the current role id, parsed as an integer, to dbHelper.
 */
package com.alvotro.argo.internal;

import com.alvotro.argo.datamodel.ElogEvent;
import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelRoleObject;
import com.alvotro.argo.elog.api.IElogDataProvider;
import com.alvotro.argo.om.AbstractDataProvider;
import com.alvotro.argo.om.StratusObjectDescriptor;
import com.alvotro.argo.subject.ArgoSubject;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;

public class ElogDataProvider extends AbstractDataProvider<ElogEvent> implements IElogDataProvider {

	public ElogDataProvider() {
		// TODO read this from server config
		super(50, 2000, ELOG_SERVER_UPDATE_NOTIFICATION);
	}

	protected LinkedList<ElogEvent> getDescendingSortedEntitiesForRole(long maxReplicaSize, String roleId, Set<String> targetChildren) {
		return dbHelper.getAllEventsForRole(maxReplicaSize, roleId);
	}

	protected LinkedList<ElogEvent> getDescendingSortedChangedEntities(long maxReplicaSize, long lastChangeMillis) {
		return dbHelper.getUpdatedEvents(maxReplicaSize, lastChangeMillis);
	}

	/**
	 * A null string returns false; any string holding the letter v, such as "rv", returns true.
	 */
	protected boolean checkStratusPermissions(String stratuspermission) {
		// Elog needs only v - "view" permissions on an STRATUS node
		if (stratuspermission != null && stratuspermission.contains("v")) {
			return true;
		}
		return false;
	}

	protected void onEntityUpdated(ModelAbstractEntity e, String roleId) {
		// TODO Add stuff for automatic sending to recipients, writing syslog
		// etc.
	}

	@RequiresAuthentication
	public long addEvent(ElogEvent event) throws Exception {
		// The event is stored for the roles that see its object: the current role must be one
		checkRole(event.getObjectId());
		return dbHelper.addEvent(event);
	}

	@RequiresAuthentication
	public void updateEvent(ElogEvent event) throws Exception {
		// The stored event's object gives its roles: the current role must be one
		LinkedList<ElogEvent> stored = dbHelper.getEvents(Collections.singletonList(Integer.valueOf(event.getId())));
		// If no stored event has this id, null is checked, so the update runs only when the role's
		// map has a null key. The check uses the stored event's object, not the one in the
		// incoming event.
		checkRole(stored.isEmpty() ? null : stored.getFirst().getObjectId());
		dbHelper.updateEvent(event);

	}

	private void checkRole(String objectId) throws Exception {
		// A role with no entry in links is refused the same way as an object its map lacks.
		Map<String, StratusObjectDescriptor> objects = links.get(getCurrentClientRole());
		if (objects == null || !objects.containsKey(objectId)) {
			throw new Exception("Permission denied");
		}
	}

	@RequiresAuthentication
	public Map<Integer, ElogEvent> searchByProperty(String propName, String propValue, boolean globalSearch) throws Exception {
		ArgoSubject currentUser = (ArgoSubject) SecurityUtils.getSubject();
		ModelRoleObject role = currentUser.getCurrentRole();

		// A non-numeric role id throws NumberFormatException here, before any search runs.
		return dbHelper.searchByProperty(Integer.parseInt(role.getId()), propName, propValue, globalSearch);
	}

	@RequiresAuthentication
	public Map<Integer, ElogEvent> fullTextSearch(String propValue, boolean globalSearch) throws Exception {
		ArgoSubject currentUser = (ArgoSubject) SecurityUtils.getSubject();
		ModelRoleObject role = currentUser.getCurrentRole();

		return dbHelper.fullTextSearch(Integer.parseInt(role.getId()), propValue, globalSearch);
	}

	@Override
	public Date getTime() {
		// Returns the JVM's clock at the moment of the call.
		return new Date();
	}

}
