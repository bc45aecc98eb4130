package com.alvotro.argo.datamodel;

import com.alvotro.argo.datamodel.provider.IModelDataProvider;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Replica capped at the provider's getReplicaSize(). It evicts the entries with the oldest change
 * time first.
 */
public class MemoryModelReplicaConstrained extends MemoryModelReplicaFull {

	public MemoryModelReplicaConstrained(IModelDataProvider dataProvider) {
		super(dataProvider);
	}

	@Override
	protected void updateModel() throws IModelDataProvider.ProviderSnapshotExpired {
		super.updateModel();
		// Entries that share a change time collapse onto one key, so only the last such id can be
		// evicted in this pass.
		if (this.replica.size() > this.dataProvider.getReplicaSize()) {
			// Evict the oldest entries until the replica fits the provider's size
			SortedMap<Long, String> ttl = new TreeMap<Long, String>();
			for (String id : this.replica.keySet()) {
				ttl.put(this.replica.get(id).getChangeTimeMillis(), id);
			}
			// TreeMap keys iterate in ascending order, so the oldest entry goes first. The
			// listener hears of each removal before the entry is removed.
			for (Long age : ttl.keySet()) {
				if (this.listener != null) {
					this.listener.onModelReplicaElementRemoval(ttl.get(age));
				}
				this.replica.remove(ttl.get(age));
				if (this.replica.size() <= this.dataProvider.getReplicaSize()) {
					break;
				}
			}
		}
	}

}
