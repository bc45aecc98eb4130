/*
 * Tests MediaProvider against the fixture, wired to a running ObjectManagerDataProvider and to
 * stub central and media servers. It covers live and archive URLs, refusal of audio from a device
 * outside the role, and a JPEG snapshot. It also covers recording coverage clipped to the asked
 * window, and refusal of live media to role 2.
 */
package com.alvotro.argo.media.internal;

import static com.alvotro.argo.testdb.TestDb.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvotro.argo.internal.ObjectManagerDataProvider;
import com.alvotro.argo.media.api.IMediaProvider.Coverage;
import com.alvotro.argo.media.api.MediaNotAvailableException;
import com.alvotro.argo.stat.internal.ArgoStat;
import com.alvotro.argo.stubs.CentralServer;
import com.alvotro.argo.stubs.MediaServer;
import com.alvotro.argo.stubs.SignIn;
import com.alvotro.argo.testdb.TestDb;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class MediaProviderTest {

	private final ObjectManagerDataProvider om = new ObjectManagerDataProvider();

	@After
	public void stop() throws Exception {
		om.deactivate();
	}

	@Test
	public void mediaIsServedAfterThePermissionCheck() throws Exception {
		// Skipped where a real AVATAR config exists, as in the other tests that use ArgoStat.
		Assume.assumeFalse("an AVATAR product is installed here", Files.exists(Paths.get("/var/avatar/conf/av/conf")));
		DataSource ds = TestDb.reset(TestDb.TREE);
		om.setDataSource(ds);
		om.setEventAdmin(TestDb.recorder(new ArrayList<String>()));
		om.activate();
		MediaProvider media = new MediaProvider();
		media.setDataSource(ds);
		// MediaProvider checks devices and permissions through this object-manager provider.
		media.setObjectManagerDataProvider(om);
		media.setStatService(new ArgoStat());
		media.activate();
		System.setProperty("argo.central.host", "127.0.0.1");
		SignIn.signIn("u1", TestDb.CLIENT, "1", "1");
		// Until the object manager has loaded role 1's tree, media requests would find no device.
		await(() -> !om.getEntities().getData().isEmpty());

		try (CentralServer central = new CentralServer("127.0.0.1", 80, 10001, TestDb.URL);
				MediaServer server = new MediaServer("127.0.0.1", 15554, central)) {
			String live = media.getMediaURL("4", null, 1, null, null);
			// Host and port come from node 6's IP and RTSP_PORT, and authorizationid is a
			// 36-character token of hex digits and dashes.
			assertTrue(live, live.matches("rtsp://127\\.0\\.0\\.1:15554/xmedia\\?dev=4&streamnum=1&authorizationid=[-0-9a-f]{36}"));
			String archive = media.getMediaURL("4", "5", 1, new Date(1700000000000L), new Date(1700000600000L));
			// Audio device 5 appears as "a5", and the millisecond dates become seconds:
			// 1700000000000 ms gives start=1700000000.
			assertTrue(archive, archive.matches(".*dev=4&streamnum=1&audio=a5&start=1700000000&end=1700000600&authorizationid=[-0-9a-f]{36}"));
			try {
				// Device 8 belongs to role 2, so asking for its audio is refused.
				media.getMediaURL("4", "8", 1, null, null);
				fail("audio of a device outside the role");
			} catch (MediaNotAvailableException e) {
				// refused
			}

			byte[] jpeg = media.getJPEGSnapshot("4", null, 0);
			// The snapshot must begin with bytes FF D8, the JPEG start-of-image marker.
			assertTrue(jpeg.length > 100 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);

			// Ranges marked "R" are reported under records and those marked "M" under motions.
			server.record("4", "R", 1700000000L, 1700000300L);
			server.record("4", "M", 1700000100L, 1700000200L);
			server.record("5", "R", 1699990000L, 1700000900L);
			server.record("8", "R", 1700000000L, 1700000300L);
			// Camera 8's recording is left out because only cameras 4 and 5 are asked for.
			Map<String, Coverage> coverage = media.getCoverage(new String[] { "4", "5" }, new Date(1700000000000L), new Date(1700000600000L));
			assertEquals(2, coverage.size());
			assertEquals(1, coverage.get("4").records.size());
			assertEquals(new Date(1700000100000L), coverage.get("4").motions.get(0).from);
			// Camera 5's recording runs to 1700000900, but coverage ends at the window's end,
			// 1700000600000 ms.
			assertEquals(new Date(1700000600000L), coverage.get("5").records.get(0).to);
			assertTrue(coverage.get("5").motions.isEmpty());

			// Role 2 may not get live media.
			SignIn.signIn("u2", TestDb.CLIENT, "2", "2");
			try {
				media.getMediaURL("8", null, 1, null, null);
				fail("live media without the live permission");
			} catch (MediaNotAvailableException e) {
				// refused
			}
		}
	}
}
