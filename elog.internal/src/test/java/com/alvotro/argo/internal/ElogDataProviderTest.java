/*
 * Tests the event-log provider end to end against the fixture. It covers adding and updating
 * events with properties, notes and bookmarks, and replication into getEntities for the signed-in
 * role. It also covers property and full-text search with and without the role limit, and refusal
 * for another role's objects. A direct insert on node 6 and a bookmark written through
 * StratusDatabaseHelper check that replication goes on, and that updates keep bookmarks they do
 * not carry.
 */
package com.alvotro.argo.internal;

import static com.alvotro.argo.testdb.TestDb.await;
import static com.alvotro.argo.testdb.TestDb.byId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvotro.argo.datamodel.ElogEvent;
import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.om.StratusDatabaseHelper;
import com.alvotro.argo.stubs.SignIn;
import com.alvotro.argo.testdb.TestDb;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;

public class ElogDataProviderTest {

	private final ElogDataProvider provider = new ElogDataProvider();

	@After
	public void stop() throws Exception {
		provider.deactivate();
	}

	/**
	 * Builds an event on the given object: it spans one minute, carries a PLATE property and has
	 * one bookmark 30 seconds in.
	 */
	private static ElogEvent event(String objectId, String plate) {
		ElogEvent event = new ElogEvent();
		event.setObjectId(objectId);
		event.setDateWhen(new Date(1700000000000L));
		event.setDateFrom(new Date(1700000000000L));
		event.setDateTo(new Date(1700000060000L));
		event.setSystemNotes("Vehicle at the gate");
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("PLATE", plate);
		event.setProperties(properties);
		Map<Date, String> bookmarks = new HashMap<Date, String>();
		bookmarks.put(new Date(1700000030000L), "Driver leaves");
		event.setBookmarks(bookmarks);
		return event;
	}

	@Test
	public void eventsAreAddedUpdatedReplicatedAndSearched() throws Exception {
		List<String> topics = new CopyOnWriteArrayList<String>();
		DataSource ds = TestDb.reset(TestDb.TREE);
		provider.setDataSource(ds);
		provider.setEventAdmin(TestDb.recorder(topics));
		provider.activate();
		SignIn.signIn("u2", TestDb.CLIENT, "2", "2");
		// Role 2 adds an event on its camera 8. Await retries until the provider is ready, and the
		// id is kept for the searches across roles.
		long hidden = await(() -> provider.addEvent(event("8", "AB123")));
		SignIn.signIn("u1", TestDb.CLIENT, "1", "1");

		long id = provider.addEvent(event("4", "AB123"));
		// The update reuses the added event's id, and its property map is a HashMap, so entries
		// can be added to it.
		ElogEvent update = event("4", "AB123");
		update.setId(String.valueOf(id));
		update.setUserNotes("Checked by the guard");
		update.getProperties().put("COLOR", "red");
		provider.updateEvent(update);

		// Waits until the replicated event shows the user notes, which proves the update has
		// reached the replica and not just the add.
		ModelAbstractEntity replicated = await(() -> {
			ModelAbstractEntity e = byId(provider.getEntities()).get(String.valueOf(id));
			return e != null && ((ElogEvent) e).getUserNotes() != null ? e : null;
		});
		// Role 1's replica holds its own event only, not role 2's.
		assertEquals(1, provider.getEntities().getData().size());
		ElogEvent stored = (ElogEvent) replicated;
		assertEquals(String.valueOf(id), stored.getId());
		assertEquals("Checked by the guard", stored.getUserNotes());
		assertEquals("red", stored.getProperties().get("COLOR"));
		assertEquals("Driver leaves", stored.getBookmarks().get(new Date(1700000030000L)));
		assertTrue(topics.contains("com/alvotro/argo/datamodel/server/elog/updates/1"));

		// With false the search stays within role 1 and finds one event; with true it also finds
		// role 2's event with the same plate, giving two.
		assertEquals(1, provider.searchByProperty("PLATE", "AB123", false).size());
		assertTrue(provider.searchByProperty("PLATE", "AB123", false).containsKey((int) id));
		assertEquals(2, provider.searchByProperty("PLATE", "AB123", true).size());
		// Matching ignores case: "GUARD" finds the user notes "Checked by the guard", and "driver"
		// finds the bookmark text "Driver leaves".
		assertTrue(provider.fullTextSearch("GUARD", false).containsKey((int) id));
		assertEquals(1, provider.fullTextSearch("driver", false).size());
		assertTrue(provider.fullTextSearch("driver", true).containsKey((int) hidden));
		// A search with no match returns an empty map.
		assertTrue(provider.fullTextSearch("nothing like it", true).isEmpty());

		// node 6 stands in no set: an event on it concerns no role and must not stop the replicas
		TestDb.exec(ds, "INSERT INTO event(objid, utc_when, message) VALUES (6, now(), 'Node restarted')");
		// Writes a second bookmark straight to the database, outside the update object.
		StratusDatabaseHelper helper = new StratusDatabaseHelper(ds);
		helper.addEventBookmark(String.valueOf(id), new Date(1700000040000L), "Gate closes");
		long later = provider.addEvent(event("4", "KX451"));
		update.getProperties().put("DRIVER", "Ann");
		// The update object still carries only the first bookmark, which sets up the check that
		// the other bookmark survives.
		provider.updateEvent(update);
		await(() -> "Ann".equals(((ElogEvent) byId(provider.getEntities()).get(String.valueOf(id))).getProperties().get("DRIVER")));
		Map<String, ModelAbstractEntity> events = byId(provider.getEntities());
		assertEquals("Driver leaves", ((ElogEvent) events.get(String.valueOf(id))).getBookmarks().get(new Date(1700000030000L)));
		// The bookmark written by the helper survives an update that did not carry it.
		assertEquals("Gate closes", ((ElogEvent) events.get(String.valueOf(id))).getBookmarks().get(new Date(1700000040000L)));
		assertEquals(2, helper.getUpdatedEvents(2, 0L).size());
		ElogEvent added = (ElogEvent) events.get(String.valueOf(later));
		assertEquals("KX451", added.getProperties().get("PLATE"));
		// The event added later has its own copy of the bookmark from the event builder.
		assertEquals("Driver leaves", added.getBookmarks().get(new Date(1700000030000L)));

		// camera 8 is role 2's, event id stands on role 1's camera 4
		try {
			provider.addEvent(event("8", "ZZ999"));
			fail("event stored for another role");
		} catch (Exception e) {
			// Another role's object is refused with the message "Permission denied".
			assertEquals("Permission denied", e.getMessage());
		}
		SignIn.signIn("u2", TestDb.CLIENT, "2", "2");
		update.setUserNotes("Changed by another role");
		try {
			// Role 2 may not change an event that stands on role 1's camera.
			provider.updateEvent(update);
			fail("event of another role changed");
		} catch (Exception e) {
			assertEquals("Permission denied", e.getMessage());
		}
	}
}
