/*
 * Stores and loads saved view definitions as generic objects in a key-value attribute table,
 * filtered by the roles of the Shiro subject making the call. Each view is a row in _objs with
 * otype 'G' and subtype 'V', plus attribute rows in _obj_attr keyed by obj (DATA, NAME, ROLEID,
 * OWNER and others). Every public method takes a fresh connection from the injected DataSource and
 * releases it in a finally block, so setDataSource must run before any call. The current subject
 * must be an ArgoSubject, because each method casts it to read its roles.
 */
package com.alvotro.argo.internal;

import com.alvotro.argo.datamodel.ModelRoleObject;
import com.alvotro.argo.datamodel.ModelViewObject;
import com.alvotro.argo.subject.ArgoSubject;
import com.alvotro.argo.viewmanager.IViewManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;

public class ViewManager implements IViewManager {

    /**
     * Set through setDataSource and null until then, in which case getDBConnection throws.
     */
    DataSource ds;

    /**
     * Reads every attribute row of each non-deleted view object, then returns only the views that
     * carry a ROLEID value which is a key in the caller's roles map. Because the method is
     * synchronized, concurrent calls on one instance run one at a time.
     */
    @Override
    @RequiresAuthentication
    public synchronized Collection<ModelViewObject> getAllViews() throws Exception {
        ArgoSubject currentUser = (ArgoSubject) SecurityUtils.getSubject();
        Map<String, ModelRoleObject> roles = currentUser.getAllRoles();
        // allViews gathers the rows of one obj onto a single instance, whatever order they arrive
        // in. viewsForRole holds the same instances, so attributes read after the ROLEID row still
        // fill them in.
        Map<String, ModelViewObject> allViews = new HashMap<String, ModelViewObject>();
        Map<String, ModelViewObject> viewsForRole = new HashMap<String, ModelViewObject>();
        // The inner join with _obj_attr means a view object that has no attribute rows is never
        // returned.
        String sql = "SELECT * FROM _obj_attr WHERE obj IN " + 
                "(" +
                "   SELECT _objs.obj " + 
                "           FROM _objs, _obj_attr " + 
                "           WHERE " +
                "                   _objs.otype = 'G' " +
                "                   AND _objs.subtype = 'V' " + 
                "                   AND _objs.deleted != 1 " +
                "                   AND _objs.obj = _obj_attr.obj" + 
                ")";
        PreparedStatement stmt = null;
        Connection dbConnection = getDBConnection();
        try {
            stmt = dbConnection.prepareStatement(sql);
            ResultSet rset = stmt.executeQuery();
            while (rset.next()) {
                String obj = rset.getString("obj");
                ModelViewObject view = allViews.get(obj);
                if (view == null) {
                    view = new ModelViewObject();
                    view.setId(obj);
                    allViews.put(obj,view);
                }
                // Example: rows (5, ROLEID, r1) then (5, NAME, Sales), with r1 among the roles,
                // yield one view with id 5 and name Sales. A view whose ROLEID values match no
                // role is built but never returned.
                if (rset.getString("attr").equals("DATA")) {
                    view.setData(rset.getString("val"));
                } else if (rset.getString("attr").equals("NAME")) {
                    view.setDescriptiveName(rset.getString("val"));
                } else if (rset.getString("attr").equals("ROLEID")) {
                    if (roles.containsKey(rset.getString("val"))) {
                        viewsForRole.put(obj, view);
                    }
                }
            }
            return new ArrayList<ModelViewObject>(viewsForRole.values());
        } catch (SQLException e) {
            throw new Exception("Failed to get Views", e);
        } finally {
            releaseDBConnection(dbConnection, stmt);
        }
    }

    /**
     * A null id creates a new view object and uses its generated key. Otherwise the caller must
     * hold one of the view's roles. Either way it writes the attribute rows for the id and returns
     * that id.
     */
    @Override
    @RequiresAuthentication
    public String saveView(ModelViewObject view) throws Exception {
        ArgoSubject currentUser = (ArgoSubject) SecurityUtils.getSubject();
        String id = view.getId();
        // The name is checked before a connection is taken, so a nameless view does no database
        // work.
        if (view.getDescriptiveName() == null) {
            throw new Exception ("Name cannot be null");
        }
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null; // For last value
        Connection dbConnection = getDBConnection();
        try {
            if (id == null) {
                String sql = "INSERT INTO _objs(" +
                        "name, otype, subtype" +
                        ") VALUES (?, 'G', 'V');";
                stmt = dbConnection.prepareStatement(sql);
                stmt.setString(1, view.getDescriptiveName());
                // PostgreSQL's lastval() returns the value this session last drew from a sequence,
                // so it must run on the same connection straight after the insert. If nothing is
                // returned, id stays null and parsing it below throws NumberFormatException.
                if (stmt.executeUpdate() > 0) {
                    sql = "SELECT lastval from lastval();";
                    stmt2 = dbConnection.prepareStatement(sql);
                    ResultSet rset = stmt2.executeQuery();
                    if (rset.next()) {
                        id = rset.getString("lastval");
                    }
                }
                stmt.close();
            } else {
                Map<String, ModelRoleObject> allRoles = currentUser.getAllRoles();
                String sql = "SELECT val from _obj_attr WHERE obj=? AND attr='ROLEID';";
                stmt = dbConnection.prepareStatement(sql);
                // A non-numeric id throws NumberFormatException here, which is not wrapped as an
                // SQLException.
                stmt.setLong(1, Long.parseLong(id));
                ResultSet rset = stmt.executeQuery();
                // exists tells a missing object (no ROLEID rows) apart from one the caller may not
                // touch. One matching ROLEID among several is enough.
                boolean exists = false;
                boolean found = false;
                while (rset.next()) {
                    exists = true;
                    if (allRoles.containsKey(rset.getString("val"))) {
                        found = true;
                        break;
                    }
                }
                stmt.close();
                if (!exists) {
                    throw new Exception ("No such object " + id);
                }
                if (!found) {
                    throw new Exception ("Permission denied");
                }
            }
            // The six inserts go out as one prepared statement. Its parameters are numbered across
            // all of them in order: two each, except PROTECTED, which takes only obj.
            String sql = "INSERT INTO _obj_attr(obj,attr,val) VALUES(?, 'ROLEID', ?);";
            sql += "INSERT INTO _obj_attr(obj,attr,val) VALUES(?, 'PROTECTED', 0);";
            sql += "INSERT INTO _obj_attr(obj,attr,val) VALUES(?, 'UDID', ?);";
            sql += "INSERT INTO _obj_attr(obj,attr,val) VALUES(?, 'DATA', ?);";
            sql += "INSERT INTO _obj_attr(obj,attr,val) VALUES(?, 'OWNER', ?);";
            sql +=  "INSERT INTO _obj_attr(obj,attr,val) VALUES(?, 'NAME', ?);";
            stmt = dbConnection.prepareStatement(sql);

            stmt.setLong(1, Long.parseLong(id));
            // ROLEID is the caller's current role, so any subject holding that role sees the view
            // in getAllViews.
            stmt.setString(2, currentUser.getCurrentRole().getId());
            stmt.setLong(3, Long.parseLong(id));
            stmt.setLong(4, Long.parseLong(id));
            // Example: id "42" gives UDID "GV42".
            stmt.setString(5, "GV" + id);
            stmt.setLong(6, Long.parseLong(id));
            stmt.setString(7, view.getData());
            stmt.setLong(8, Long.parseLong(id));
            stmt.setString(9, currentUser.getUserId());
            stmt.setLong(10, Long.parseLong(id));
            stmt.setString(11, view.getDescriptiveName());
                    
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new Exception ("Failed to insert View", e);
        } finally {
            // Earlier statements were closed explicitly before stmt was reused; stmt2 is closed
            // together with the connection.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
            releaseDBConnection(dbConnection, stmt2);
        }
        return id;
    }
    
    /**
     * Soft delete: it sets deleted=1 on the _objs row, which getAllViews then filters out, and the
     * attribute rows stay.
     */
    @Override
    @RequiresAuthentication
    public void deleteView(String id) throws Exception {
        ArgoSubject currentUser = (ArgoSubject) SecurityUtils.getSubject();
        Map<String, ModelRoleObject> allRoles = currentUser.getAllRoles();
        if (id == null) {
            throw new Exception ("Id cannot be null");
        }
        PreparedStatement stmt = null;
        Connection dbConnection = getDBConnection();
        try {
            String sql = "SELECT val from _obj_attr WHERE obj=? AND attr='ROLEID';";
            stmt = dbConnection.prepareStatement(sql);
            stmt.setLong(1, Long.parseLong(id));
            ResultSet rset = stmt.executeQuery();
            boolean found = false;
            // Only the first ROLEID row returned is compared with the caller's roles. No row at
            // all is reported as a missing object.
            if (rset.next()) {
                String roleForView = rset.getString("val");
                for (String role : allRoles.keySet()) {
                    if (role.equals(roleForView)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new Exception ("Permission denied");
                }
                // The select is closed before stmt is reused, so the finally block releases just
                // the update statement.
                stmt.close();
                sql = "UPDATE _objs SET deleted=1 WHERE obj=?;";
                stmt = dbConnection.prepareStatement(sql);
                stmt.setLong(1, Long.parseLong(id));
                stmt.executeUpdate();
            } else {
                throw new Exception ("No such object " + id);
            }
        } catch (SQLException e) {
            throw new Exception ("Failed to delete View", e);
        } finally {
            releaseDBConnection(dbConnection, stmt);
        }
    }

    /**
     * Each call yields a new connection, which the caller owns and must pass to
     * releaseDBConnection.
     */
    private Connection getDBConnection() throws Exception {
        if (ds != null) {
            return ds.getConnection();
        } else {
            throw new Exception ("DataSource is not set");
        }
    }
    
    /**
     * Close failures are swallowed so that cleanup never replaces the method's own result or
     * exception. The statement is closed before its connection.
     */
    private void releaseDBConnection(Connection conn, Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
            }
        }
    }
    
    /**
     * Called when the component is activated
     */
    public void activate() throws Exception {
    }

    /**
     * Called when the component is deactivated
     */
    public void deactivate() throws Exception {
        
    }

    /**
     * A reference to a standard JDBC datasource
     */
    public void setDataSource(DataSource ds) {
        this.ds = ds;
    }

}
