package com.alvotro.argo.datamodel;

import com.alvotro.argo.datamodel.provider.IModelDataProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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
		if (this.replica.size() > this.dataProvider.getReplicaSize()) {
			// Evict the oldest entries until the replica fits the provider's size; entries that
			// share a change time each keep their place
			List<String> ttl = new ArrayList<String>(this.replica.keySet());
			ttl.sort(Comparator.comparingLong((String id) -> this.replica.get(id).getChangeTimeMillis()));
			// Sorted in ascending order, so the oldest entry goes first. The listener hears of each
			// removal before the entry is removed.
			for (String id : ttl) {
				if (this.listener != null) {
					this.listener.onModelReplicaElementRemoval(id);
				}
				this.replica.remove(id);
				if (this.replica.size() <= this.dataProvider.getReplicaSize()) {
					break;
				}
			}
		}
	}

}
