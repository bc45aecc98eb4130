/*
 * Checks that a size-bounded replica evicts its oldest entities once it holds more than the
 * provider's replica size, and that it tells the listener of each eviction. The stub provider
 * returns three entities on the full load and two newer ones on the change request, against a size
 * of three.
 */
package com.alvotro.argo.datamodel;

import static org.junit.Assert.assertEquals;

import com.alvotro.argo.datamodel.provider.IModelDataProvider;
import com.alvotro.argo.datamodel.provider.IModelDataUpdate;
import com.alvotro.argo.datamodel.provider.ModelDataUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MemoryModelReplicaConstrainedTest {

	/**
	 * The change time given here is the age the replica evicts by.
	 */
	private static ModelAbstractEntity entity(String id, long changeTime) {
		return new ModelSetObject(id, "Set " + id).setChangeTimeMillis(changeTime);
	}

	private static IModelDataUpdate update(long changeTime, ModelAbstractEntity... data) {
		ModelDataUpdate upd = new ModelDataUpdate();
		upd.setChangeTimeMillis(changeTime);
		upd.setReplicaTargetSize(3);
		upd.setData(new ArrayList<ModelAbstractEntity>(Arrays.asList(data)));
		return upd;
	}

	@Test
	public void evictsTheOldestPastTheProviderSize() {
		IModelDataProvider provider = new IModelDataProvider() {
			public String getEventAdminChangeNotificationTopic() { return "t"; }
			// The full load is a, b and c at times 1 to 3, and the change request adds d and e at
			// times 4 and 5.
			public IModelDataUpdate getEntities() { return update(3, entity("a", 1), entity("b", 2), entity("c", 3)); }
			public IModelDataUpdate getChangedEntities(long t) { return update(5, entity("d", 4), entity("e", 5)); }
			public long getReplicaSize() { return 3; }
			public String getCurrentClientRole() { return null; }
		};
		final List<String> removed = new ArrayList<String>();
		MemoryModelReplicaConstrained replica = new MemoryModelReplicaConstrained(provider);
		replica.setReplicaChangeListener(new ModelReplicaChangeListener() {
			public void onModelReplicaUpdate(long oldTime, long newTime) { }
			public void onModelReplicaElementRemoval(String id) { removed.add(id); }
		});

		// The first call loads a, b and c and returns the update's change time, 3.
		assertEquals(3, replica.updateFromProvider());
		// After the second call five entities are held, two over the size of 3. The two oldest, a
		// at time 1 and b at time 2, are removed, and the call returns 5.
		assertEquals(5, replica.updateFromProvider());

		// Removals are reported oldest first.
		assertEquals(Arrays.asList("a", "b"), removed);
		assertEquals(new java.util.HashSet<String>(Arrays.asList("c", "d", "e")), replica.getReplicaAsMap().keySet());
	}
}
