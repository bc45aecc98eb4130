package com.alvotro.argo.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvotro.argo.datamodel.ModelViewObject;
import com.alvotro.argo.stubs.SignIn;
import com.alvotro.argo.testdb.TestDb;

import java.util.Collection;

import org.junit.Before;
import org.junit.Test;

public class ViewManagerTest {

	private final ViewManager views = new ViewManager();

	@Before
	public void start() throws Exception {
		views.setDataSource(TestDb.reset(TestDb.TREE));
		views.activate();
	}

	private static ModelViewObject view(String id, String name, String data) {
		ModelViewObject view = new ModelViewObject(id, name);
		view.setData(data);
		return view;
	}

	private interface Call { void run() throws Exception; }

	/**
	 * Gives null when the call returns and the exception message when it throws, so a refused call
	 * is checked by its message alone.
	 */
	private static String error(Call call) {
		try {
			call.run();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	public void viewIsSavedChangedListedAndDeleted() throws Exception {
		SignIn.signIn("u1", TestDb.CLIENT, "1", "1");
		// A null id creates a view and yields its new id; saving again under that id changes it in
		// place, as the single listed view holding layout-2 shows.
		String id = views.saveView(view(null, "Gate", "layout-1"));
		assertEquals(id, views.saveView(view(id, "Gate", "layout-2")));
		Collection<ModelViewObject> all = views.getAllViews();
		assertEquals(1, all.size());
		ModelViewObject saved = all.iterator().next();
		assertEquals(id, saved.getId());
		assertEquals("layout-2", saved.getData());

		views.deleteView(id);
		assertTrue(views.getAllViews().isEmpty());
	}

	@Test
	public void viewsOfOtherRolesAndUnknownIdsAreRefused() throws Exception {
		SignIn.signIn("u2", TestDb.CLIENT, "2", "2");
		String other = views.saveView(view(null, "Yard", "layout"));
		SignIn.signIn("u1", TestDb.CLIENT, "1", "1");
		// A view saved under role 2 is neither listed for role 1 nor changeable or deletable by
		// it, while an id that does not exist gets its own message.
		assertTrue(views.getAllViews().isEmpty());
		assertEquals("Permission denied", error(() -> views.saveView(view(other, "Mine", "x"))));
		assertEquals("Permission denied", error(() -> views.deleteView(other)));
		assertEquals("No such object 999", error(() -> views.saveView(view("999", "Ghost", "x"))));
		assertEquals("No such object 999", error(() -> views.deleteView("999")));
	}
}
