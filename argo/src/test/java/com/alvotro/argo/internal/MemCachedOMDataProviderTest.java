/*
 * Tests the cached object-manager provider against the TestDb fixture. Each test gives the
 * provider a freshly reset data source and a recording EventAdmin, activates it and signs in. It
 * then polls with TestDb.await, because the cache is filled in the background and not during
 * activate. The first test checks the tree and the permission of each service, then checks that a
 * user who reaches nothing gets an empty answer. The second test checks that a replica sees an
 * attribute changed straight in the database.
 */
package com.alvotro.argo.internal;

import static com.alvotro.argo.testdb.TestDb.await;
import static com.alvotro.argo.testdb.TestDb.byId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvotro.argo.datamodel.MemoryModelReplicaFull;
import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelDeviceObject;
import com.alvotro.argo.datamodel.ModelPermission;
import com.alvotro.argo.datamodel.ModelService;
import com.alvotro.argo.stubs.SignIn;
import com.alvotro.argo.testdb.TestDb;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;

public class MemCachedOMDataProviderTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own provider.
	 */
	private final MemCachedOMDataProvider provider = new MemCachedOMDataProvider();

	@After
	public void stop() throws Exception {
		// Deactivating after each test stops the provider's background work before the next test
		// resets the tables under it.
		provider.deactivate();
	}

	/**
	 * Casts to ModelService, so it fails with ClassCastException if the id names a device, and
	 * with NullPointerException if the id is absent.
	 */
	private static ModelPermission permission(Map<String, ModelAbstractEntity> tree, String id) {
		return ((ModelService) tree.get(id)).getPermission();
	}

	@Test
	public void eachServiceGetsItsOwnPermission() throws Exception {
		// Topics are appended by whatever thread posts the events while the test thread reads
		// them, hence the copy-on-write list.
		List<String> topics = new CopyOnWriteArrayList<String>();
		provider.setDataSource(TestDb.reset(TestDb.TREE));
		provider.setEventAdmin(TestDb.recorder(topics));
		provider.activate();
		SignIn.signIn("u1", TestDb.CLIENT, "1", "1");

		// Waits until camera 4's PTZ service is present, then returns a map built from a fresh
		// getEntities call.
		Map<String, ModelAbstractEntity> tree = await(() -> byId(provider.getEntities()).containsKey("4.PTZ") ? byId(provider.getEntities()) : null);
		// Role 1 reaches set 3 and its cameras, but not camera 8, which sits in role 2's set 7.
		assertTrue(tree.containsKey("3") && tree.containsKey("4") && !tree.containsKey("8"));
		// The fixture gives cameras 4, 5 and 8 all the UDID 'U1'.
		assertEquals("U1", ((ModelDeviceObject) tree.get("4")).getUdId());
		// Role 1's link carries permission 'OP', and each service keeps only its own share of
		// those bits.
		assertTrue(permission(tree, "4.DESCRIBE").isPermittedAll(ModelPermission.PERM_DEV_SETUP | ModelPermission.PERM_DEV_ELOG_VIEW));
		assertTrue(permission(tree, "4.MEDIA").isPermittedAll(ModelPermission.PERM_DEV_MEDIA_LIVE | ModelPermission.PERM_DEV_ARCHIVE));
		// MEDIA keeps neither setup nor PTZ control, although the role as a whole has them.
		assertFalse(permission(tree, "4.MEDIA").isPermittedAny(ModelPermission.PERM_DEV_SETUP | ModelPermission.PERM_DEV_PTZ_CONTROL));
		assertTrue(permission(tree, "4.PTZ").isPermittedAll(ModelPermission.PERM_DEV_PTZ_CONTROL));
		assertFalse(permission(tree, "4.PTZ").isPermittedAny(ModelPermission.PERM_DEV_MEDIA_LIVE));
		// the round posts its events after it has filled the cache
		await(() -> topics.contains("com/alvotro/argo/datamodel/server/om/updates/1"));
		// No object 9 exists in the fixture, so this sign-in reaches nothing and the cache must
		// answer with no data.
		SignIn.signIn("u9", TestDb.CLIENT, "9", "9");
		assertTrue(provider.getEntities().getData().isEmpty());
	}

	@Test
	public void replicaTakesAChangedAttribute() throws Exception {
		DataSource ds = TestDb.reset(TestDb.TREE);
		provider.setDataSource(ds);
		provider.setEventAdmin(TestDb.recorder(new CopyOnWriteArrayList<String>()));
		provider.activate();
		SignIn.signIn("u1", TestDb.CLIENT, "1", "1");
		// The replica pulls from the provider only when updateFromProvider is called, so the waits
		// below call it on each try.
		MemoryModelReplicaFull replica = new MemoryModelReplicaFull(provider);

		await(() -> replica.updateFromProvider() > 0 && replica.getReplicaAsMap().containsKey("4"));
		// The name comes from the NAME attribute ('Obj ' followed by the id), not from the
		// _objs.name column ('Cam 4').
		assertEquals("Obj 4", replica.getReplicaAsMap().get("4").getDescriptiveName());
		// Changes the database behind the provider's back, so only a later background round can
		// bring the new value.
		TestDb.exec(ds, "UPDATE _obj_attr SET val = 'Lobby East' WHERE obj = 4 AND attr = 'NAME'");
		await(() -> replica.updateFromProvider() > 0 && "Lobby East".equals(replica.getReplicaAsMap().get("4").getDescriptiveName()));
	}
}
