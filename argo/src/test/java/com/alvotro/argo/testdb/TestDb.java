package com.alvotro.argo.testdb;

import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.provider.IModelDataUpdate;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The test database (setting argo.db.url, default the one db/start starts) and its fixture:
 * role 1 reaches set 3 with cameras 4 and 5 on node 6; role 2 reaches set 7 with camera 8.
 */
public class TestDb {

	public static final InetSocketAddress CLIENT = new InetSocketAddress("127.0.0.1", 40000);

	public static final String TREE =
			"INSERT INTO permission_type VALUES ('OP', 'SLAp', 'v'), ('EV', '', 'v');"
			+ "INSERT INTO _objs(obj, name, otype, subtype, node_id) VALUES (1, 'A', 'R', '', NULL), (2, 'B', 'R', '', NULL),"
			+ " (3, 'Set A', 'S', '', NULL), (4, 'Cam 4', 'D', 'C', 6), (5, 'Cam 5', 'D', 'C', 6), (6, 'Node', 'D', 'N', NULL),"
			+ " (7, 'Set B', 'S', '', NULL), (8, 'Cam 8', 'D', 'C', 6);"
			+ "SELECT setval('_objs_obj_seq', 100);"
			+ "INSERT INTO _obj_attr SELECT o, 'NAME', 'Obj ' || o FROM generate_series(1, 8) o;"
			+ "INSERT INTO _obj_attr SELECT o, a, v FROM unnest(ARRAY[4, 5, 8]) o,"
			+ " (VALUES ('ARCHSTATE', 'on'), ('POSITIONCTL', 'ptz'), ('MEDIA_FORMAT', 'h264'), ('UDID', 'U1'), ('STAT_UPTIME_SEC', '60')) x(a, v);"
			+ "INSERT INTO _obj_attr VALUES (6, 'IP', '127.0.0.1'), (6, 'RTSP_PORT', '15554'), (6, 'HOST', 'node6');"
			+ "INSERT INTO _links(obj_cons, obj_res, link_type, permission) VALUES (1, 3, 'S2R', 'OP'), (3, 4, 'D2S', NULL),"
			+ " (3, 5, 'D2S', NULL), (2, 7, 'S2R', 'EV'), (7, 8, 'D2S', NULL);";

	public static final String URL = System.getProperty("argo.db.url", "jdbc:postgresql://localhost:5544/argo?user=postgres");

	public static DataSource dataSource() {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setURL(URL);
		return ds;
	}

	/** Empties every table, then runs the given statements in one transaction. */
	public static DataSource reset(String sql) throws Exception {
		DataSource ds = dataSource();
		exec(ds, "BEGIN; TRUNCATE _objs, _obj_attr, _links, permission_type, event, event_property, event_bookmark"
				+ " RESTART IDENTITY CASCADE;" + sql + "COMMIT;");
		return ds;
	}

	public static void exec(DataSource ds, String sql) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** The first column of the query's first row. */
	public static String query(DataSource ds, String sql) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** An EventAdmin that notes the topic of each event posted or sent. */
	public static EventAdmin recorder(final List<String> topics) {
		return new EventAdmin() {
			public void postEvent(Event event) { topics.add(event.getTopic()); }
			public void sendEvent(Event event) { topics.add(event.getTopic()); }
		};
	}

	/** Calls until the answer is true (or non-null), for up to 20 s; failures count as no answer. */
	public static <T> T await(Callable<T> call) throws Exception {
		for (int i = 0; i < 200; i++) {
			try {
				T answer = call.call();
				if (answer != null && !Boolean.FALSE.equals(answer)) {
					return answer;
				}
			} catch (Exception e) {
				// not ready yet
			}
			Thread.sleep(100);
		}
		throw new AssertionError("condition not met in time");
	}

	/** The update's entities by id. */
	public static Map<String, ModelAbstractEntity> byId(IModelDataUpdate update) {
		Map<String, ModelAbstractEntity> byId = new HashMap<String, ModelAbstractEntity>();
		for (ModelAbstractEntity e : update.getData()) {
			byId.put(e.getId(), e);
		}
		return byId;
	}

	/** Writes a product config file at its fixed path; closing puts back what was there before. */
	public static AutoCloseable conf(String path, String text) throws Exception {
		Path file = Paths.get(path);
		byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes());
		return () -> {
			if (before == null) {
				Files.delete(file);
			} else {
				Files.write(file, before);
			}
		};
	}
}
