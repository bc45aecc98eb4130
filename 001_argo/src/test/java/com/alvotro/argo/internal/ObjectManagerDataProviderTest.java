package com.alvotro.argo.internal;

import static com.alvotro.argo.testdb.TestDb.await;
import static com.alvotro.argo.testdb.TestDb.byId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelDeviceObject;
import com.alvotro.argo.datamodel.ModelService;
import com.alvotro.argo.stubs.SignIn;
import com.alvotro.argo.testdb.TestDb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;

public class ObjectManagerDataProviderTest {

	private final ObjectManagerDataProvider provider = new ObjectManagerDataProvider();

	@After
	public void stop() throws Exception {
		provider.deactivate();
	}

	@Test
	public void roleGetsItsTreeAndLaterChanges() throws Exception {
		DataSource ds = TestDb.reset(TestDb.TREE);
		List<String> topics = new CopyOnWriteArrayList<String>();
		provider.setDataSource(ds);
		provider.setEventAdmin(TestDb.recorder(topics));
		provider.activate();
		SignIn.signIn("u1", TestDb.CLIENT, "1", "1");

		Map<String, ModelAbstractEntity> tree = await(() -> provider.getEntities().getData().isEmpty() ? null : byId(provider.getEntities()));
		assertEquals(new HashSet<String>(Arrays.asList("3", "4", "4.DESCRIBE", "4.MEDIA", "4.PTZ", "5", "5.DESCRIBE", "5.MEDIA", "5.PTZ")), tree.keySet());
		assertTrue(tree.get("4") instanceof ModelDeviceObject);
		ModelService media = (ModelService) tree.get("4.MEDIA");
		assertTrue(media.getPermission().isPermittedAll(0xC));
		assertFalse(media.getPermission().isPermittedAny(0x2));
		String topic = "com/alvotro/argo/datamodel/server/om/updates/1";
		assertEquals(topic, provider.getEventAdminChangeNotificationTopic());
		assertTrue(topics.contains(topic));

		long known = provider.getEntities().getChangeTimeMillis();
		TestDb.exec(ds, "INSERT INTO _obj_attr VALUES (4, 'MEDIA_FORMAT', 'mjpeg')");
		ModelService changed = await(() -> (ModelService) byId(provider.getChangedEntities(known)).get("4.MEDIA"));
		assertEquals("mjpeg", changed.getAttributes().get("STAT_MEDIA_FORMAT").getValue());
		assertTrue(changed.getPermission().isPermittedAll(0xC));

		SignIn.signIn("u2", TestDb.CLIENT, "2", "2");
		assertEquals(new HashSet<String>(Arrays.asList("7", "8", "8.DESCRIBE", "8.MEDIA", "8.PTZ")), byId(provider.getEntities()).keySet());
		assertTrue(provider.getChangedEntities(known).getData().stream().noneMatch(e -> e.getId().startsWith("4")));
	}
}
