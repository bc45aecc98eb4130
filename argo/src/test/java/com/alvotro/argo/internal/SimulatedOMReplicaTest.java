/*
 * Loads a full memory replica from the SimulatedOM provider twice and checks three things: how
 * many entities it holds, which time pairs the change listener receives, and the parent-child tree
 * the replica builds from the entities' children.
 */
package com.alvotro.argo.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvotro.argo.datamodel.MemoryModelReplicaFull;
import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelReplicaChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SimulatedOMReplicaTest {

	/**
	 * Gathers ids into a set so the checks do not depend on the order of the children.
	 */
	private static Set<String> ids(List<ModelAbstractEntity> entities) {
		Set<String> ids = new HashSet<String>();
		for (ModelAbstractEntity e : entities) {
			ids.add(e.getId());
		}
		return ids;
	}

	@Test
	public void replicaLoadsUpdatesAndBuildsTheTree() throws Exception {
		final List<long[]> updates = new ArrayList<long[]>();
		MemoryModelReplicaFull replica = new MemoryModelReplicaFull(new SimulatedOM());
		replica.setReplicaChangeListener(new ModelReplicaChangeListener() {
			// Keeps each old/new time pair the replica reports, in the order reported.
			public void onModelReplicaUpdate(long oldTime, long newTime) { updates.add(new long[] { oldTime, newTime }); }
			public void onModelReplicaElementRemoval(String id) { }
		});

		long first = replica.updateFromProvider();
		assertEquals(13, replica.getReplicaAsMap().size());
		// Sleeps a few milliseconds so the second round's time is strictly later than the first on
		// a millisecond clock.
		Thread.sleep(5);
		long second = replica.updateFromProvider();
		assertTrue(second > first);
		assertEquals(2, updates.size());
		// The first update is reported as starting from time 0, and the second starts where the
		// first ended.
		assertEquals(0, updates.get(0)[0]);
		assertEquals(first, updates.get(1)[0]);
		assertEquals(second, updates.get(1)[1]);

		ModelAbstractEntity root = replica.getReplicaAsHierarchy();
		assertEquals(new HashSet<String>(Arrays.asList("11", "12")), ids(root.getChildren()));
		ModelAbstractEntity set12 = replica.getReplicaAsMap().get("12");
		// The set's children hold the same entity that the map holds for 104.
		assertTrue(set12.getChildren().contains(replica.getReplicaAsMap().get("104")));
		assertEquals(new HashSet<String>(Arrays.asList("104.1", "104.2", "104.3")),
				ids(replica.getReplicaAsMap().get("104").getChildren()));
	}
}
