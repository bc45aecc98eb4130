/*
 * Keeps an in-memory copy of a data provider's entities, keyed by ID. updateFromProvider loads
 * everything on first use, then applies only changes since the last known change time, reloading
 * fully when the provider reports the snapshot expired; a listener hears of each change.
 * getReplicaAsHierarchy links the flat map into a tree under a synthetic root, rebuilt only when
 * the change time has moved since the last rebuild.
 */
package com.alvotro.argo.datamodel;

import com.alvotro.argo.datamodel.provider.IModelDataProvider;
import com.alvotro.argo.datamodel.provider.IModelDataUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryModelReplicaFull {

	protected IModelDataProvider dataProvider;
	/**
	 * A ConcurrentHashMap, so the live view from getReplicaAsMap can be iterated while an update
	 * writes without ConcurrentModificationException.
	 */
	protected Map<String, ModelAbstractEntity> replica = new ConcurrentHashMap<String, ModelAbstractEntity>();
	/**
	 * Zero means nothing is loaded yet and makes the next updateFromProvider do a full load.
	 */
	protected long lastKnownChangeTimeMillis;
	protected ModelReplicaChangeListener listener;
	/**
	 * Synthetic root whose children are the entities with no parent; it is never put into the
	 * replica.
	 */
	private ModelAbstractEntity treeRoot = new ModelAbstractEntity("-1", "ROOT");
	private long lastTreeRebuildChangeTimeMillis;

	public MemoryModelReplicaFull(IModelDataProvider dataProvider) {
		setDataProvider(dataProvider);
	}

	public MemoryModelReplicaFull setDataProvider(IModelDataProvider dataProvider) {
		this.dataProvider = dataProvider;
		return this;
	}

	public MemoryModelReplicaFull setReplicaChangeListener(ModelReplicaChangeListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Returns the change time reached. With a null provider the time stays at zero, so each call
	 * tries a full load again.
	 */
	public synchronized long updateFromProvider() {
		if (this.lastKnownChangeTimeMillis == 0) {
			loadInitialModel();
		} else {
			try {
				updateModel();
			} catch (IModelDataProvider.ProviderSnapshotExpired e) {
				loadInitialModel();
				System.err.println("MemoryModelReplicaFull: model replica exired and was reloaded");
			}
		}
		return this.lastKnownChangeTimeMillis;
	}

	protected void loadInitialModel() {
		if (this.dataProvider == null) {
			return;
		}
		IModelDataUpdate data = this.dataProvider.getEntities();
		// Cleared only after the provider has returned data, so a getEntities call that throws
		// leaves the old replica in place.
		this.replica.clear();
		for (ModelAbstractEntity item : data.getData()) {
			this.replica.put(item.getId(), item);
		}
		this.lastKnownChangeTimeMillis = data.getChangeTimeMillis();
		notifyListener(0, data.getChangeTimeMillis());
	}

	protected void updateModel() throws IModelDataProvider.ProviderSnapshotExpired {
		if (this.dataProvider == null) {
			return;
		}
		IModelDataUpdate data = this.dataProvider.getChangedEntities(this.lastKnownChangeTimeMillis);
		boolean updates = false;
		if (data.getChangeTimeMillis() != this.lastKnownChangeTimeMillis) {
			for (ModelAbstractEntity item : data.getData()) {
				if (this.replica.containsKey(item.getId())) {
					// A deletion removes a known entity; a deleted item never seen before is
					// ignored below.
					if (item.isDeleted()) {
						this.replica.remove(item.getId());
						updates = true;
					} else {
						// Only a strictly newer change time replaces: a stored time of 100 and an
						// incoming 150 swap the entity, an incoming 100 does not.
						if (this.replica.get(item.getId()).getChangeTimeMillis() < item.getChangeTimeMillis()) {
							this.replica.put(item.getId(), item);
							updates = true;
						}
					}
				} else {
					if (!item.isDeleted()) {
						this.replica.put(item.getId(), item);
						updates = true;
					}
				}
			}

			// Send update event
			if (updates) {
				notifyListener(this.lastKnownChangeTimeMillis, data.getChangeTimeMillis());
			}
			// Advances even when no item applied, so the same changes are not requested again.
			this.lastKnownChangeTimeMillis = data.getChangeTimeMillis();
		}
	}

	private void notifyListener(long oldChangeTimeMillis, long newChangeTimeMillis) {
		if (this.listener != null) {
			this.listener.onModelReplicaUpdate(oldChangeTimeMillis, newChangeTimeMillis);
		}
	}

	public synchronized Map<String, ModelAbstractEntity> getReplicaAsMap() {
		return Collections.unmodifiableMap(this.replica);
	}

	public synchronized List<ModelAbstractEntity> getReplicaAsList() {
		return Collections.unmodifiableList(new ArrayList<ModelAbstractEntity>(this.replica.values()));
	}

	public synchronized ModelAbstractEntity getReplicaAsHierarchy() {
		if (this.lastTreeRebuildChangeTimeMillis != this.lastKnownChangeTimeMillis) {
			rebuildChildren();
		}
		return this.treeRoot;
	}

	public synchronized MemoryModelReplicaFull rebuildChildren() {
		// Get rid of old children references
		for (ModelAbstractEntity item : this.replica.values()) {
			item.getParentsInternal().clear();
			item.getChildrenInternal().clear();
		}
		// Rebuild
		for (ModelAbstractEntity item : this.replica.values()) {
			for (String child : item.getChildrenIDs()) {
				if (this.replica.containsKey(child)) {
					item.getChildrenInternal().add(this.replica.get(child));
					this.replica.get(child).getParentsInternal().add(item);
				} else {
					System.err.println("MemoryModelReplicaFull.rebuildChildren: item.id=" + item.getId() + " references missing child.id=" + child);
				}
			}
		}
		// Find roots
		List<ModelAbstractEntity> roots = new ArrayList<ModelAbstractEntity>(100);
		for (ModelAbstractEntity item : this.replica.values()) {
			// An entity with no parent is a root; with a cycle where A lists B and B lists A,
			// neither becomes a root.
			if (item.getParentsInternal().isEmpty()) {
				roots.add(item);
			}
			// Parents were needed only to find the roots, so they are cleared again; afterwards
			// only child links remain.
			item.getParentsInternal().clear();
		}
		this.treeRoot.getChildrenInternal().clear();
		this.treeRoot.getChildrenInternal().addAll(roots);
		this.lastTreeRebuildChangeTimeMillis = this.lastKnownChangeTimeMillis;

		return this;
	}

}
