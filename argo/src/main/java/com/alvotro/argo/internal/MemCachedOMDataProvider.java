package com.alvotro.argo.internal;

import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelPermission;
import com.alvotro.argo.datamodel.ModelService;
import com.alvotro.argo.datamodel.provider.IModelDataProvider;
import com.alvotro.argo.datamodel.provider.IModelDataUpdate;
import com.alvotro.argo.datamodel.provider.IObjectManagerDataProvider;
import com.alvotro.argo.datamodel.provider.ModelDataUpdate;
import com.alvotro.argo.om.StratusDatabaseHelper;
import com.alvotro.argo.om.StratusObjectDescriptor;
import com.alvotro.argo.subject.ArgoSubject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * This implementation collects data from Stratus 3.x objects by polling the database.
 * Caching implemented using TWO data structures:
 * 1. Stratus 3.x OM-style XMT_OBJ_ATTR objects, which are used to pick data /incrementally/
 * 2. Argo-style ModelAbstractEntity data, which is assembled incrementally based on the Stratus 3.x
 *	  OM XMT_OBJ_ATTR data.
 * When caching and incremental approaches are mentioned in this class, they are applied to the object of type #1
 * Changes are propagated to OSGi Event Admin, using a per-role updates topic.
 */
public class MemCachedOMDataProvider implements IObjectManagerDataProvider {
	/**
	 * Reported as the replica target size in every update and by getReplicaSize. Snapshots in
	 * updatesCache are trimmed only by age, never by this count.
	 */
	private static final long MAX_REPLICA_SIZE = 1000000L;
	/**
	 * 1000 * 60 * 5 = 300000 ms, i.e. five minutes. Older snapshots are dropped by
	 * maintainReplicaSize, and clients asking from before them get ProviderSnapshotExpired.
	 */
	private static final long MAX_REPLICA_AGE = 1000L * 60L * 5L; // in milliseconds
	/**
	 * Pause after each polling round, so rounds start at least 2 s apart plus the time the round
	 * itself takes.
	 */
	private static final long OBJECTS_UPDATE_INTERVAL = 2000L; // in milliseconds

	// hash of ArgoEntities
	// key is an instance of Id field of an 
	// ModelAbstractEntity instance stored in this hash
	private Map<String, ModelAbstractEntity> argoObjCache = new ConcurrentHashMap<String, ModelAbstractEntity>();
	// key is an instance of nodeId + objId (ID field of XMT_OBJ_ATTR)
	// of an StratusObjectDescriptor instance stored in this hash
	private Map<String, StratusObjectDescriptor> stratusObjCache = new ConcurrentHashMap<String, StratusObjectDescriptor>();
	// key is a string instance of a role Id. Don't have to check - the call has already been
	// authenticated if we get here
	private Map<String, Map<String,ModelPermission>> argoPermissions = new HashMap<String, Map<String,ModelPermission>>();
	// data objects key'ed by snapshot date (when this update was received)
	// key is instance of Long
	// value is instance of Set<String>: set of ArgoObject Ids which were updated (created or simply modified) at this snapshot
	private Map<Long, Set<String>> updatesCache = new ConcurrentHashMap<Long, Set<String>>();
	// time of the latest received update
	private volatile long lastChangeMillis;
	// our cached updates start at
	private volatile long oldestChangeMillis;
	/**
	 * Built from ds in activate and cleared in deactivate.
	 */
	StratusDatabaseHelper dbHelper;
	
	@Override
	public String getEventAdminChangeNotificationTopic() {
		// One topic per role. If the role lookup fails, the null role is appended as the text
		// "null".
		return getNotificationTopic(getCurrentClientRole());
	}

	@Override
	@RequiresAuthentication
	public IModelDataUpdate getEntities() {
		ModelDataUpdate upd = new ModelDataUpdate();
		upd.setChangeTimeMillis(lastChangeMillis);
		upd.setReplicaTargetSize(MAX_REPLICA_SIZE);
		// Same lock as refreshArgoPermissions, which clears and rebuilds the map, so this method
		// never reads it half-built.
		synchronized (argoPermissions) {
			Collection<ModelAbstractEntity> data = new ArrayList<ModelAbstractEntity>();
			// remember: Argo object IDs are built from Stratus objectIds + optional .{child subservice number}*
			// A role that sees no object has no entry and gets an empty update.
			Map<String, ModelPermission> permissions = argoPermissions.getOrDefault(getCurrentClientRole(), Collections.<String, ModelPermission>emptyMap());
			for (String argoObjId: argoObjCache.keySet()) {
				// Entities with no entry for the role are left out; each entity's permission is
				// stored under its full id ("104.MEDIA").
				if (!permissions.containsKey(argoObjId)) {
					continue;
				}
				// clone objects, don't put actual data objects into the poll payload
				ModelAbstractEntity obj = argoObjCache.get(argoObjId);
				// Callers get copies, so they cannot change the cached entities.
				ModelAbstractEntity copy = copyOfModelEntity(obj);
				// The permission is set on the copy only, because the cached entity is shared by
				// all roles.
				if (copy instanceof ModelService) {
					((ModelService) copy).setPermission(permissions.get(argoObjId));
				}
				data.add(copy);
			}
			upd.setData(data);
			return upd;
		}
	}

	@RequiresAuthentication
	@Override
	public IModelDataUpdate getChangedEntities(long lastKnownChangeTimeMillis) throws IModelDataProvider.ProviderSnapshotExpired {
		// we don't keep all snapshots, of course
		if (lastKnownChangeTimeMillis < oldestChangeMillis) {
			throw new IModelDataProvider.ProviderSnapshotExpired();
		}
		ModelDataUpdate upd = new ModelDataUpdate();
		upd.setChangeTimeMillis(lastChangeMillis);
		upd.setReplicaTargetSize(MAX_REPLICA_SIZE);
		synchronized (argoPermissions) {
			Collection<ModelAbstractEntity> data = new ArrayList<ModelAbstractEntity>();
			Map<String, ModelPermission> permissions = argoPermissions.getOrDefault(getCurrentClientRole(), Collections.<String, ModelPermission>emptyMap());
			// Snapshot keys come in no particular order. An object changed in several newer
			// snapshots is added once per snapshot. Entries are read together, since the poll
			// thread may remove a snapshot meanwhile.
			for (Map.Entry<Long, Set<String>> snapshot: updatesCache.entrySet()) {
				// Strictly greater: the snapshot at the client's known time was already delivered.
				if (snapshot.getKey() > lastKnownChangeTimeMillis) {
					for (String argoObjId: snapshot.getValue()) {
						if (!permissions.containsKey(argoObjId)) {
							continue;
						}
						// clone objects, don't put actual data objects into the poll payload
						ModelAbstractEntity obj = argoObjCache.get(argoObjId);
						ModelAbstractEntity copy = copyOfModelEntity(obj);
						if (copy instanceof ModelService) {
							((ModelService) copy).setPermission(permissions.get(argoObjId));
						}
						data.add(copy);						
					}
				}
			}
			upd.setData(data);			
			return upd;
		}
	}

	@RequiresAuthentication
	@Override
	public long getReplicaSize() {
		return MAX_REPLICA_SIZE;
	}

	@RequiresAuthentication
	@Override
	public String getCurrentClientRole() {
		ArgoSubject currentUser = (ArgoSubject) SecurityUtils.getSubject();
		// Any failure here, including a subject without a current role, yields a null role.
		try {
			ModelAbstractEntity role = currentUser.getCurrentRole();
			return role.getId();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Clearing first drops roles that lost all access. The lock is held for the whole rebuild, so
	 * readers see either the old map or the complete new one.
	 */
	private void refreshArgoPermissions() {
		synchronized (argoPermissions) {
			argoPermissions.clear();
			for (String argoObjId: argoObjCache.keySet()) {
				updateArgoObjectPermissions(argoObjId);
			}
		}

	}

	/**
	 * Re-entrant on the same lock. Entries are keyed by the full Argo id, under each role listed
	 * in the Stratus object's role2permissions. Non-service entities get a fixed permission.
	 */
	private void updateArgoObjectPermissions(String argoObjId) {
		synchronized(argoPermissions) {
			ModelAbstractEntity argoObject = argoObjCache.get(argoObjId);
			String stratusObjectId = argoObject.getId().split("\\.")[0];
			// for each role that can view this object...
			for (String role: stratusObjCache.get(stratusObjectId).role2permissions.keySet()) {
				ModelPermission perm;
				if (argoObject instanceof ModelService) {
					perm = objMapper.getEntityPermissions((ModelService)argoObject,stratusObjCache.get(stratusObjectId).role2permissions.get(role));	
				} else {
					perm = new ModelPermission(ModelPermission.PERM_OBSERVE);
				}
				if (!argoPermissions.containsKey(role)) {
					argoPermissions.put(role, new HashMap<String, ModelPermission>());
				}
				argoPermissions.get(role).put(argoObjId, perm);
			}
		}
	}

	/**
	 * Relies on a public constructor that takes a ModelAbstractEntity. If there is none, or it
	 * throws, the trace is printed and null is returned.
	 */
	private ModelAbstractEntity copyOfModelEntity(ModelAbstractEntity original) {
		Class<?> clz = original.getClass();
		ModelAbstractEntity copy = null;
		try {
			Constructor<?> ctor = clz.getConstructor(ModelAbstractEntity.class);
			copy = (ModelAbstractEntity) ctor.newInstance(original);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return copy;
	}

	private String getNotificationTopic(String role) {
		// The role id is appended after a slash, giving ".../om/updates/<roleId>".
		final String ODIGIA_UPDATES_TOPIC_PREFIX = "com/alvotro/argo/datamodel/server/om/updates";		
		return new StringBuilder(ODIGIA_UPDATES_TOPIC_PREFIX).append("/").append(role).toString();
	}

	Thread dataPumper;
	EventAdmin eventAdmin;

	/**
	 * Example: now = 1000000 gives threshold = 700000. A snapshot at 650000 is removed, and one at
	 * 710000 stays and becomes the oldest. If none remain, the oldest becomes the latest change, so
	 * clients that hold it stay current. Removing while iterating is allowed on ConcurrentHashMap.
	 */
	private void maintainReplicaSize() {
		long now = System.currentTimeMillis();
		long threshold = now - MAX_REPLICA_AGE;
		if (oldestChangeMillis < threshold) {
			long newOldest = lastChangeMillis;
			for (long updateMillis: updatesCache.keySet()) {
				if (updateMillis < threshold) {
					updatesCache.remove(updateMillis);
				} else if (updateMillis < newOldest) {
					newOldest = updateMillis; // keep the oldest remaining snapshot
				}
			}
			oldestChangeMillis = newOldest;
		}
	}

	// Pulls Stratus updates into the caches and notifies the affected roles
	private void updateCachesAndNotifyClients() {
		// Everything changed since the watermark. The returned updateMillis keys the new snapshot
		// and becomes the next watermark.
		StratusDatabaseHelper.StratusUpdate stratusUpdates = dbHelper.getUpdatedObjects(lastChangeMillis);
		// roles which have to be notified about the updates
		Set<String> affectedRoles = new HashSet<String>();
		// create blank update cache entry
		updatesCache.put(stratusUpdates.updateMillis, ConcurrentHashMap.<String>newKeySet());
		// turn Stratus updated objects into Argo objects
		for (StratusObjectDescriptor updatedObj: stratusUpdates.objUpdates) {
			// A descriptor equal to the cached one produces no snapshot entry and no notification.
			if (!stratusObjCache.containsKey(updatedObj.id) || !stratusObjCache.get(updatedObj.id).equals(updatedObj)) {
				stratusObjCache.put(updatedObj.id, updatedObj);				
			} else { /* object was already present in cache and has not changed. do nothing */
				continue;
			}
			// we know that this object has changed, but the change itself may not be relevant to our clients,
			// so each generated Argo object gets a guard flag telling whether it actually changed
			Collection<ModelAbstractEntity> generatedArgoObjects = objMapper.splitStratus3ObjectToArgoObjects(updatedObj);
			if (objMapper != null) {
				for (ModelAbstractEntity argoObj: generatedArgoObjects) {
					boolean argoObjChanged = false;
					// 1. Update cache
					if (argoObjCache.containsKey(argoObj.getId())) {
						if (!argoObjCache.get(argoObj.getId()).equals(argoObj)) {
							argoObjCache.put(argoObj.getId(), argoObj);
							argoObjChanged = true;
						}
					} else {
						argoObjCache.put(argoObj.getId(), argoObj);
						updateArgoObjectPermissions(argoObj.getId()); // do not rebuild whole map - just pick this Argo object
						argoObjChanged = true;
					}
					if (argoObjChanged) {
						// update change log
						updatesCache.get(stratusUpdates.updateMillis).add(argoObj.getId());
						// now, let's see who can view this object
						for (String role: stratusObjCache.get(updatedObj.id).role2permissions.keySet()) {
							affectedRoles.add(role);
						}
					}
				}
			}
		}
		// update watermark
		lastChangeMillis = stratusUpdates.updateMillis;
		// Moving oldestChangeMillis forward makes every earlier client watermark expire, so
		// clients reload everything under the new permissions. Every role in the rebuilt map is
		// notified.
		if (stratusUpdates.permissionsUpdated) {
			// if permissions were changed, we need to completely invalidate Argo permission cache
			refreshArgoPermissions();
			// that also renders our change update tracking useless, so drop those too
			oldestChangeMillis = stratusUpdates.updateMillis;
			for (String role: argoPermissions.keySet()) {
				affectedRoles.add(role);
			}
		}
		// drop empty update items
		if (updatesCache.get(stratusUpdates.updateMillis).isEmpty()) {
			updatesCache.remove(stratusUpdates.updateMillis);
		}
		for (String role: affectedRoles) {
			// No payload is sent, so subscribers must call getChangedEntities or getEntities.
			Event evt = new Event(getNotificationTopic(role), (Map<String, ?>) null /* we will make users re-request their data */);
			eventAdmin.postEvent(evt);
		}
	}
	
	void activate() throws Exception {
		dbHelper = new StratusDatabaseHelper(ds);
		// Each round polls the database, then trims old snapshots, then sleeps.
		dataPumper = new Thread(new Runnable() {			
			@Override
			public void run() {
				while (true) {
					try {
						updateCachesAndNotifyClients(); 
						maintainReplicaSize();
						// NB: this sleep() may be interrupted by deactivate()
						Thread.sleep(OBJECTS_UPDATE_INTERVAL);	
					} catch (InterruptedException e) {
						// deactivate() interrupts the sleep to end the loop
						return;
					}
				}
			}
		});
		dataPumper.start();
	}
	void deactivate() throws Exception {
		dataPumper.interrupt();
		dataPumper = null;
		dbHelper = null;
	}

	/**
	 * Must be set before the first round that finds changes, since events are posted through it.
	 */
	void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}
	/**
	 * maps Stratus 3.x objects to Argo entities and permissions
	 */
	Stratus3ObjectMapper objMapper = new Stratus3ObjectMapper();
	
	/**
	 * holder for DataSource OSGi service
	 */
	DataSource ds;

	@Override
	public String getCameraID(String HWID) {
		// Always null in this provider.
		return null;
	}
	
	/**
	 * Sets the DataSource used to create the database helper on activation
	 * @param ds data source
	 */
	void setDataSource(DataSource ds) {
		// Must be set before activate, which builds dbHelper from it.
		this.ds = ds;
	}
}
