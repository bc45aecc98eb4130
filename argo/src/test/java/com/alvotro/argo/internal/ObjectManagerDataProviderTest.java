/*
 * Tests the database-backed object-manager provider. The first test checks the tree each signed-in
 * role gets, the narrowed service permissions and the change topic. It then checks that an
 * inserted attribute comes back through getChangedEntities, limited to the current role. The
 * second test registers hardware ids as cameras through a stub central server and reads the rows
 * that this writes. The node's object id comes from product config files that TestDb.conf writes
 * at their fixed paths and puts back on close.
 */
package com.alvotro.argo.internal;

import static com.alvotro.argo.testdb.TestDb.await;
import static com.alvotro.argo.testdb.TestDb.byId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelDeviceObject;
import com.alvotro.argo.datamodel.ModelService;
import com.alvotro.argo.stat.internal.ArgoStat;
import com.alvotro.argo.stubs.CentralServer;
import com.alvotro.argo.stubs.SignIn;
import com.alvotro.argo.testdb.TestDb;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Assume;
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

		// Returning null while the data is empty keeps await polling until the first load is done.
		Map<String, ModelAbstractEntity> tree = await(() -> provider.getEntities().getData().isEmpty() ? null : byId(provider.getEntities()));
		// Only set 3, cameras 4 and 5 and their three services each are present; the role objects,
		// node 6 and role 2's set 7 and camera 8 are left out.
		assertEquals(new HashSet<String>(Arrays.asList("3", "4", "4.DESCRIBE", "4.MEDIA", "4.PTZ", "5", "5.DESCRIBE", "5.MEDIA", "5.PTZ")), tree.keySet());
		assertTrue(tree.get("4") instanceof ModelDeviceObject);
		ModelService media = (ModelService) tree.get("4.MEDIA");
		// The filter test in ModelPermissionTest shows that mask 0xC keeps exactly the live and
		// archive bits.
		assertTrue(media.getPermission().isPermittedAll(0xC));
		assertFalse(media.getPermission().isPermittedAny(0x2));
		String topic = "com/alvotro/argo/datamodel/server/om/updates/1";
		assertEquals(topic, provider.getEventAdminChangeNotificationTopic());
		assertTrue(topics.contains(topic));

		// The change time of the full load becomes the baseline for asking which entities changed
		// later.
		long known = provider.getEntities().getChangeTimeMillis();
		TestDb.exec(ds, "INSERT INTO _obj_attr VALUES (4, 'MEDIA_FORMAT', 'mjpeg')");
		// Polls until the changes since the baseline include camera 4's MEDIA service.
		ModelService changed = await(() -> (ModelService) byId(provider.getChangedEntities(known)).get("4.MEDIA"));
		// The new MEDIA_FORMAT attribute shows up on the MEDIA service under the key
		// STAT_MEDIA_FORMAT.
		assertEquals("mjpeg", changed.getAttributes().get("STAT_MEDIA_FORMAT").getValue());
		assertTrue(changed.getPermission().isPermittedAll(0xC));

		SignIn.signIn("u2", TestDb.CLIENT, "2", "2");
		// After switching to role 2, getEntities returns only set 7, camera 8 and camera 8's
		// services.
		assertEquals(new HashSet<String>(Arrays.asList("7", "8", "8.DESCRIBE", "8.MEDIA", "8.PTZ")), byId(provider.getEntities()).keySet());
		// Changes since the same baseline are filtered for the new role, so none of role 1's
		// camera 4 entries leak through.
		assertTrue(provider.getChangedEntities(known).getData().stream().noneMatch(e -> e.getId().startsWith("4")));
	}

	@Test
	public void cameraIsRegisteredAtTheCentralServer() throws Exception {
		// ArgoStatTest shows that an AVATAR config outranks the STRATUS one, and this test writes
		// to both paths, so it is skipped where a real AVATAR config exists.
		Assume.assumeFalse("an AVATAR product is installed here", Files.exists(Paths.get("/var/avatar/conf/av/conf")));
		// Dates every link far in the past, so the counts below can tell whether registration
		// touched the links.
		DataSource ds = TestDb.reset(TestDb.TREE + "UPDATE _links SET updated_at = '2000-01-01';");
		provider.setDataSource(ds);
		provider.setStatService(new ArgoStat());
		// Points the provider at the loopback address, where the stub central server listens.
		System.setProperty("argo.central.host", "127.0.0.1");
		try (CentralServer central = new CentralServer("127.0.0.1", 80, 10001, TestDb.URL);
				AutoCloseable node = TestDb.conf("/var/sarch/conf/node/conf", "HOST=node6\nOBJID=6\n")) {
			// The quotes inside the hardware id check that it is stored exactly as given.
			String id = provider.getCameraID("HW \"9\"");
			// Joins the new object with its HWID and MEDIA_FORMAT attributes: node 6 comes from
			// OBJID in the node config, and the format stored is h264.
			assertEquals("6|HW \"9\"|h264", TestDb.query(ds, "SELECT node_id || '|' || h.val || '|' || f.val FROM _objs"
					+ " JOIN _obj_attr h ON h.obj = _objs.obj AND h.attr = 'HWID' JOIN _obj_attr f ON f.obj = _objs.obj AND f.attr = 'MEDIA_FORMAT'"
					+ " WHERE _objs.obj = " + Integer.parseInt(id)));
			// Right after the first registration, no link carries a date later than the old one.
			assertEquals("0", TestDb.query(ds, "SELECT count(*) FROM _links WHERE updated_at > '2001-01-01'"));

			// Without OBJID the node id is empty, and registration fails with that empty value in
			// its message.
			try (AutoCloseable noObjid = TestDb.conf("/var/sarch/conf/node/conf", "HOST=node6\n")) {
				provider.getCameraID("HW 10");
				fail("registered without a node");
			} catch (Exception e) {
				assertEquals("Bad nodeid: ", e.getMessage());
			}
			try (AutoCloseable avatar = TestDb.conf("/var/avatar/conf/av/conf", "OBJID=6\n")) {
				// With the AVATAR config giving OBJID, registration works again and the new camera
				// gets a larger id than the first one.
				assertTrue(Integer.parseInt(provider.getCameraID("HW 11")) > Integer.parseInt(id));
			}
			// By the end, no link keeps the old date.
			assertEquals("0", TestDb.query(ds, "SELECT count(*) FROM _links WHERE updated_at < '2001-01-01'"));
		}
	}
}
