/*
 * Reads and writes a relational store through a DataSource, turning joined rows about objects,
 * links, attributes and events into descriptor and event objects. Object reads start from
 * getLinks, which builds an id-keyed parent/child graph with role permissions; getUpdatedObjects
 * adds attribute rows to that graph and computes a new poll time, while getObjects reads
 * attributes without the graph. Event reads first collect event ids with a query and pass them to
 * getEvents, which rebuilds each event from the multi-row output of a database function; the two
 * search methods merge rows the same way. Writes call database functions through SELECT
 * statements. Each data method borrows its own connection and closes what it opened in a finally
 * block, so calls share only the DataSource and the logger.
 */
package com.alvotro.argo.om;

import com.alvotro.argo.datamodel.ElogEvent;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StratusDatabaseHelper {

	/**
	 * Instance logger, used for SQL failures, which are then rethrown or swallowed, and for close
	 * errors, which are only warned about.
	 */
	private final Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Source of every connection. Each call borrows one connection, but getAllEventsForRole and
	 * getUpdatedEvents still hold theirs while getEvents borrows a second.
	 */
	private DataSource ds;

	/**
	 * Only stores the DataSource; no connection is opened until a data method runs.
	 */
	public StratusDatabaseHelper(DataSource ds) {
		this.ds = ds;
	}
	
	/**
	 * Get all nodes/devices and their parent/children.
	 * 
	 * @return Map<ID, StratusObjectDescriptor>
	 * key is node/device ID
	 * value is node/device descriptor
	 */
	public Map<String, StratusObjectDescriptor> getLinks() {
				
		// Keyed by the text form of the object id. Every parent and every child seen in any link
		// row gets exactly one descriptor, created the first time it appears.
		Map<String /* id */, StratusObjectDescriptor> objs = new HashMap<String, StratusObjectDescriptor>();
		
		// Declared outside the try so the finally block can close whichever of them were opened;
		// each stays null until its step succeeds.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = ds.getConnection();
			
			// The ''|| prefixes return the numeric ids as text, so they can serve directly as map
			// keys. The two _objs joins give the type and node of each end, and the LEFT JOIN
			// keeps links that have no permission_type row. Links with a deleted object on either
			// end are excluded, and rows come newest link first.
			stmt = conn.prepareStatement(
				"SELECT 										" +
				" ''||obj_cons AS parent,						" +
				" ''||obj_res AS child,							" +
				" link_type,									" +
				" credentials||special_credentials AS perms,	" +
				" l.updated_at AS stime, 						" +
				"        UPPER(objs2.otype||objs2.subtype) AS parent_subtype, " +
				"        UPPER(objs1.otype||objs1.subtype) AS child_subtype, " +
				"        ''||objs2.node_id as parent_node, 		" +
				"        ''||objs1.node_id as child_node 		" +
				"FROM 											" +
				" _links l JOIN _objs objs1 						" +
				" ON objs1.obj=obj_res JOIN _objs objs2 			" +
				" ON objs2.obj=obj_cons LEFT JOIN permission_type p 	" +
				" ON p.permission=l.permission					" +
				"WHERE objs1.deleted=0 AND objs2.deleted=0 		" +
				"ORDER BY l.updated_at DESC");
			
			rs = stmt.executeQuery();
	        // Each row is one link, so a node that takes part in several links appears in several
	        // rows.
	        while (rs.next()) {
	        	
	        	// create child
	        	StratusObjectDescriptor child = objs.get(rs.getString("child"));
	        	// Only the first row that names a child creates it, so with newest-first order its
	        	// tsDevUpdate comes from its most recent link. Example: stime 1000 ms gives 1001,
	        	// and older rows leave that value unchanged.
	        	if (child == null) {
	        		child = new StratusObjectDescriptor();
					child.id = rs.getString("child");
					// The +1 places the value one millisecond after the link time;
					// getUpdatedObjects compares these values against its own start time.
					child.tsDevUpdate = rs.getTimestamp("stime").getTime() + 1;
					child.setSubtype(rs.getString("child_subtype"));
					child.nodeId = rs.getString("child_node");
	        		objs.put(rs.getString("child"), child);
	        	}
	        	
	        	// create parent
	        	StratusObjectDescriptor parent = objs.get(rs.getString("parent"));
	        	// Same first-sight rule as for the child, so a node that only ever appears as a
	        	// parent still gets a descriptor, with its subtype and node taken from the
	        	// parent_* columns.
	        	if (parent == null) {
	        		parent = new StratusObjectDescriptor();
					parent.id = rs.getString("parent");
					parent.tsDevUpdate = rs.getTimestamp("stime").getTime() + 1;
					parent.setSubtype(rs.getString("parent_subtype"));
					parent.nodeId = rs.getString("parent_node");
	        		objs.put(rs.getString("parent"), parent);
	        	}
	        	
	        	// set parent to child
	        	parent.childrenIDs.add(child.id);
	        	
	        	// if link type is 2R, set permissions
	        	if (rs.getString("link_type").contains("2R")) {
	        		child.role2permissions.put(rs.getString("parent"),
	        				rs.getString("perms"));
	        	}
	        	
	        }
	        
	        // define children permissions same as parent permissions
        	for (StratusObjectDescriptor desc : objs.values()) {
        		for (String id : desc.childrenIDs) {
        			objs.get(id).role2permissions.putAll(desc.role2permissions);
        		}
        	}

		} catch (SQLException e) {
			// SQL failures are logged and rethrown unchecked, so the caller never receives a
			// partly built map.
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			// Resources are closed in reverse order of opening, each in its own try, so a failed
			// close is only logged and does not skip the rest. The methods below repeat this
			// pattern.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
		
		// An empty map, not null, comes back when no link rows match.
		return objs;

	}

	/**
	 * Result holder for getUpdatedObjects. Because it is a non-static inner class, an instance can
	 * only be created through a helper instance. objUpdates holds every descriptor built during
	 * the call. updateMillis is the largest descriptor time plus one, or the input time when no
	 * descriptor time is larger. permissionsUpdated tells whether getLinks returned any objects.
	 */
	public class StratusUpdate {
		public Collection<StratusObjectDescriptor> objUpdates;
		public long updateMillis;
		public boolean permissionsUpdated;
	}
	
	/**
	 * Combines the link graph from getLinks with attribute rows, using two connections one after
	 * the other. Example: timeStamp 5000 and a link at stime 7000 give tsDevUpdate 7001 and
	 * updateMillis 7002; an attribute row at stime 9000 then raises updateMillis to 9002.
	 */
	public StratusUpdate getUpdatedObjects(long timeStamp) {
		
		// get links
		Map<String /* id */, StratusObjectDescriptor> objs = getLinks();
		
		StratusUpdate upd = new StratusUpdate();
		// These defaults hold for an empty result: updateMillis stays at timeStamp and
		// permissionsUpdated stays false unless the loops below change them.
		upd.updateMillis = timeStamp;
		upd.objUpdates = new ArrayList<>();
		upd.permissionsUpdated = false;
		
		// Do we have either new objects or permission update?
		for (StratusObjectDescriptor desc : objs.values()) {
			// Set on every pass, so the flag ends true exactly when getLinks returned at least one
			// descriptor, whatever the timestamps.
			upd.permissionsUpdated = true;
			// updateMillis only grows: it starts at timeStamp and is raised to one past any larger
			// descriptor time.
			if (desc.tsDevUpdate > upd.updateMillis) {
				upd.updateMillis = desc.tsDevUpdate + 1;
			}
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = ds.getConnection();
			
			String objPredicate = "o.obj IN (";
			for (StratusObjectDescriptor desc : objs.values()) {
				objPredicate += desc.id + ",";
			}
			objPredicate += "0)";
			
			stmt = conn.prepareStatement("SELECT " + 
					    "''||o.obj AS obj, UPPER(otype||subtype) AS type," +
						"stime, " + 
						"attr, val " + 
						" FROM _objs o JOIN _obj_attr a " +
						"ON a.obj=o.obj " + 
						"WHERE o.deleted = 0 " +
						"AND stime >= ? " +
						"OR " + objPredicate + " " +
						"ORDER BY stime DESC");
			// timeStamp is the only bound parameter and fills the stime >= ? condition as a SQL
			// timestamp.
			stmt.setTimestamp(1, new Timestamp(timeStamp));
			
			rs = stmt.executeQuery();
	        while (rs.next()) {
	        	
	        	// retrieve existing descriptor
	        	StratusObjectDescriptor descr = objs.get(rs.getString("obj"));
	        	
	        	// is it new object for us?
	        	if (descr == null) {
	        		
	        		// An object with attribute rows but no link gets a bare descriptor. It has no
	        		// node id, children or permissions, only what the rows below fill in.
	        		descr = new StratusObjectDescriptor();
	        		descr.id = rs.getString("obj");
	        		objs.put(rs.getString("obj"), descr);
	        		
	        	}
	        	
	        	// set subtype if it is missing
	        	if (descr.type == null) {
	        		// The type is filled only when the descriptor has none yet, from the same
	        		// otype||subtype expression that getLinks uses.
	        		descr.setSubtype(rs.getString("type"));
	        	}
	        	
	        	// update descriptor
	        	descr.tsDevUpdate = rs.getTimestamp("stime").getTime() + 1;
	        	if (descr.tsDevUpdate > upd.updateMillis) {
	        		upd.updateMillis = descr.tsDevUpdate + 1;
	        	}
	    		// Maps the attribute name to its value; a later row with the same name for the
	    		// same object replaces the earlier value.
	    		descr.attributes.put(rs.getString("attr"), rs.getString("val"));
	    		
	        }

	        
		} catch (SQLException e) {
			LOG.error("SQL error in ConfigDbImpl::readDbObjects: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}

		// values() is a view over the HashMap, so objUpdates has no defined order and includes
		// every linked object, even those with no changed attributes.
		upd.objUpdates = objs.values();
		return upd;
	}

	/**
	 * Returns one descriptor for each non-deleted object that is the resource of some link and has
	 * attribute rows at or after lastChangeMillis. It does not call getLinks, so the descriptors
	 * carry no parents, children or permissions.
	 */
	public LinkedList<StratusObjectDescriptor> getObjects(long lastChangeMillis) {

		LinkedList<StratusObjectDescriptor> objs = new LinkedList<StratusObjectDescriptor>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = ds.getConnection();
			
			stmt = conn.prepareStatement("SELECT " +
				"''||o.obj AS obj, UPPER(otype||subtype) AS type, stime, attr, val " + 
				"FROM _objs o JOIN _obj_attr a " +
				"ON a.obj=o.obj " + 
				"WHERE o.deleted = 0 " +
				"AND stime >= ? " + 
				"AND o.obj in (SELECT obj_res FROM _links) " +
				"ORDER BY stime DESC, obj");
			stmt.setTimestamp(1, new Timestamp(lastChangeMillis));
			
			// obj is the descriptor being filled. It goes into the list when the obj column
			// changes, so an object's rows must arrive next to each other to come out as a single
			// descriptor.
			StratusObjectDescriptor obj = null;
			rs = stmt.executeQuery();
	        while (rs.next()) {
	        	
	        	// Ids are compared as strings; the column is text because of the ''|| prefix.
	        	if (obj != null && !obj.id.equals(rs.getString("obj"))) {
	        		objs.add(obj);
	        		obj = null;
	        	}
	        	
	        	// The first row of each group sets the type and tsDevUpdate. With stime in
	        	// descending order that is the group's newest stime plus one; 4000 ms gives 4001.
	        	if (obj == null) {
		        	obj = new StratusObjectDescriptor();
		        	obj.id = rs.getString("obj");
					obj.setSubtype(rs.getString("type"));
					obj.tsDevUpdate = rs.getTimestamp("stime").getTime() + 1;
	        	}

	    		obj.attributes.put(rs.getString("attr"), rs.getString("val"));
	    		
	        }
	        
	        // add last descriptor
	        if (obj != null) {
	        	// Without this final add the last group would be lost, because a group is
	        	// otherwise added only when a later row has a different id. An empty result leaves
	        	// obj null and returns an empty list.
	        	objs.add(obj);
        	}
	        
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}

		return objs;

	}
	


	/**
	 * Collects the ids of the newest maxReplicaSize events whose object is the resource of a D2S
	 * link, where that link's consumer is the resource of an S2R link consumed by roleId. It then
	 * loads those events through getEvents. Any failure, including a non-numeric roleId, is logged
	 * and null is returned instead of a list.
	 */
	public LinkedList<ElogEvent> getAllEventsForRole(
			long maxReplicaSize, String roleId) {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<Integer> eventIds = new ArrayList<Integer>();
		
		try {
			conn = ds.getConnection();
			stmt = conn.prepareStatement(
					"SELECT eventid, objid, eventsource, utc_when, eventtype, " +
					"priority, state, message," +
					" note, updated_at," +
					"utc_from, " +
					" EXTRACT(epoch FROM(utc_to-utc_from)) duration " +
					" FROM event " +
					" WHERE objid IN (SELECT obj_res " +
					" FROM _links WHERE link_type='D2S' AND obj_cons IN " +
					"(SELECT obj_res FROM _links WHERE link_type='S2R' AND obj_cons=?)) " +
					"ORDER BY updated_at DESC LIMIT " + maxReplicaSize);
			// roleId must parse as an int; a NumberFormatException falls into the generic catch
			// below.
			stmt.setInt(1, Integer.parseInt(roleId));			
			
			rs = stmt.executeQuery();
	        while (rs.next()) {
	        	eventIds.add(rs.getInt("eventid"));
	        }
	        
	        // getEvents runs on its own second connection while this one is still open, and this
	        // method's finally block closes its own resources after the return value is computed.
	        // The list comes back in the order in which qs_get_events first yields each id.
	        return getEvents(eventIds);
	        
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
		} catch (Exception e) {
			LOG.error("Error: " + e.getLocalizedMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
	
		// Reached only after an exception, since the try block returns on success.
		return null;
	}	
	
	/**
	 * Returns the newest maxReplicaSize events updated at or after lastChangeMillis. Any failure is
	 * logged and the method returns null.
	 */
	public LinkedList<ElogEvent> getUpdatedEvents(
			long maxReplicaSize, long lastChangeMillis) {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<Integer> eventIds = new ArrayList<Integer>();
		
		try {
			conn = ds.getConnection();
			stmt = conn.prepareStatement(
					"SELECT eventid, objid, eventsource, utc_when, eventtype, " +
					"priority, state, message," +
					" note, updated_at," +
					"utc_from, EXTRACT(epoch FROM(utc_to-utc_from)) duration " +
					" FROM event " +
					" WHERE updated_at >= ? " +
					"ORDER BY updated_at DESC, utc_when DESC LIMIT ?");
			// The cutoff is bound as a timestamp and the row limit as a long parameter. Events
			// with the same updated_at are ordered newest utc_when first.
			stmt.setTimestamp(1, new Timestamp(lastChangeMillis));			
			stmt.setLong(2, maxReplicaSize);
			
			rs = stmt.executeQuery();
	        while (rs.next()) {
	        	eventIds.add(rs.getInt("eventid"));
	        }
	        
	        // Failures inside getEvents, SQL or otherwise, are caught below and also turn into a
	        // null return.
	        return getEvents(eventIds);
	        
		} catch (SQLException e) {
			LOG.error("SQL error in getUpdatedEvents(): " + e.getLocalizedMessage());
		} catch (Exception e) {
			LOG.error("Error: " + e.getLocalizedMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
	
		// Reached only after an exception, since the try block returns on success.
		return null;
	}

	/**
	 * Finds the node that the device points to through node_id, reads that node's IP and RTSP_PORT
	 * attributes and joins them as ip:port; ip "host1" with port "554" gives "host1:554". Returns
	 * null when the device or either attribute is missing, and reads only the first row when
	 * several match.
	 */
	public String getRTSPEndpoint(String objectId) {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ds.getConnection();
			stmt = conn.prepareStatement(
					"SELECT  _obj_attr.val AS ip, _obj_attr2.val as port " +
					" FROM   _obj_attr, _obj_attr _obj_attr2, _objs node, _objs device " +
					"WHERE  device.obj=?" +
					" AND device.node_id=node.obj" +
					" AND _obj_attr.attr='IP'" +
					" AND _obj_attr2.attr='RTSP_PORT'" +
					" AND _obj_attr.obj=device.node_id" +
					" AND _obj_attr2.obj=device.node_id");
			// A non-numeric objectId throws NumberFormatException before the query runs. It is not
			// caught here, but the finally block still closes the connection.
			stmt.setLong(1, Long.parseLong(objectId));
			
			rs = stmt.executeQuery();
	        if (!rs.next()) { 
	        	return null;
	        }
	        
	        return rs.getString("ip") + ":" + rs.getString("port");
			
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
		
	}	

	/**
	 * Passes the id as an int to qs_get_remote_rtsp_endpoint and returns the first column of its
	 * first row unchanged, or null when the function yields no row.
	 */
	public String getRemoteRTSPEndpoint(String objectId) {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = ds.getConnection();
			stmt = conn.prepareStatement(
					"SELECT * from qs_get_remote_rtsp_endpoint(?);"
					);
			// A non-numeric id, or one outside the int range, throws NumberFormatException, which
			// propagates once cleanup has run.
			stmt.setInt(1, Integer.parseInt(objectId));
			
			rs = stmt.executeQuery();
	        if (!rs.next()) { 
	        	return null;
	        }
	        
	        return rs.getString(1);
			
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
		
	}	

	/**
	 * Batch form of getRTSPEndpoint that groups the requested device ids by their node's ip:port.
	 * Example: devices 11 and 12 on one node with ip "h" and port "554" give {"h:554" ->
	 * ["11","12"]}, with list order following row order. Ids that lack either node attribute
	 * appear in no list, and an empty array returns an empty map.
	 */
	public Map<String, List<String>> getRTSPEndpoints(String[] objectIds) {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<String, List<String>> result = new HashMap<>(); 

		try {
			conn = ds.getConnection();

			// Adds one placeholder per id plus a literal 0: three ids give "IN (?,?,?,0)", and an
			// empty array still gives the valid "IN (0)".
			String predicate = "IN (";
			for (int i = 0; i < objectIds.length; i++) {
				predicate += "?,";
			}
			predicate += "0)";
			
			String sql =
					"SELECT device.obj as obj, _obj_attr.val AS ip, _obj_attr2.val as port " +
					" FROM   _obj_attr, _obj_attr _obj_attr2, _objs node, _objs device " +
					"WHERE  device.obj " + predicate +
					" AND device.node_id=node.obj" +
					" AND _obj_attr.attr='IP'" +
					" AND _obj_attr2.attr='RTSP_PORT'" +
					" AND _obj_attr.obj=device.node_id" +
					" AND _obj_attr2.obj=device.node_id";

			stmt = conn.prepareStatement(sql);
			
			// bind object IDs as numeric parameters
			for (int i = 0; i < objectIds.length; i++) {
				// A null entry binds SQL NULL, which matches no obj under SQL comparison rules.
				// Other entries are trimmed and must parse as a long, otherwise
				// NumberFormatException escapes.
				if (objectIds[i] == null) {
					stmt.setNull(i + 1, Types.BIGINT);
				} else {
					// JDBC parameter indexes start at 1, hence i + 1.
					stmt.setLong(i + 1, Long.parseLong(objectIds[i].trim()));
				}
			}
			
			rs = stmt.executeQuery();
	        while (rs.next()) { 
	        	// The key is ip:port, so devices on nodes with the same two values share one list.
	        	String endpoint = rs.getString("ip") + ":" + rs.getString("port");
	        	// An endpoint seen before reuses its list; putting it back every time stores the
	        	// same list object again.
	        	List<String> objects = result.get(endpoint);
	        	if (objects == null) {
	        		objects = new ArrayList<>();
	        	}
	        	objects.add(rs.getString("obj"));
	        	result.put(endpoint, objects);
	        }
			
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}

		return result;
	}
	
	/**
	 * Creates an event through qs_insert_event, then writes each of evt's properties and bookmarks
	 * through the insert-or-update functions, all on one connection. Returns the first column of
	 * the function's first row, or 0 when it returned no row; SQL errors become a
	 * RuntimeException.
	 */
	public long addEvent(ElogEvent evt) throws Exception {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0;
		
		try {
			conn = ds.getConnection();
			
			// 1. Create an event
			String sql = "SELECT qs_insert_event(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
			
			stmt = conn.prepareStatement(sql);
			// objectId must parse as an int. The constant codes in parameters 2-4 and 8-10 are the
			// same for every event created here.
			stmt.setInt(1, Integer.parseInt(evt.getObjectId()));		// objid 
			stmt.setInt(2, 7);											// eventtype 
			stmt.setInt(3, 2);											// priority 
			stmt.setInt(4, 3);											// state 
			// Dates are sent as whole Unix seconds: getTime()/1000 drops the milliseconds, so 1500
			// ms becomes 1. All three dates must be non-null here, unlike in updateEvent.
			stmt.setLong(5, evt.getDateWhen().getTime() / 1000);		// utcWhen 
			stmt.setLong(6, evt.getDateFrom().getTime() / 1000);		// utcFrom 
			stmt.setLong(7, evt.getDateTo().getTime() / 1000);			// utcTo 
			stmt.setInt(8, 1);											// maptype 
			stmt.setInt(9, 1);											// createartifacts 
			stmt.setInt(10, 0);											// expire 
			// Missing notes are bound as a typed VARCHAR NULL. The user notes go in parameter 11
			// and the system notes in 12.
			if (evt.getUserNotes() != null) {
				stmt.setString(11, evt.getUserNotes());					// usernotes
			} else {
				stmt.setNull(11, Types.VARCHAR);
			}
			if (evt.getSystemNotes() != null) {
				stmt.setString(12, evt.getSystemNotes());				// sysnotes
			} else {
				stmt.setNull(12, Types.VARCHAR);
			}

			rs = stmt.executeQuery();
	        // id stays 0 when the function returns no row, and the property and bookmark calls
	        // below then pass 0.
	        if (rs.next()) { 
	        	id = rs.getLong(1);
	        }
	        
	        // 2. Insert properties
	        if (evt.getProperties() != null) {
	        	sql = "SELECT qs_insert_or_update_property(?, ?, ?);";
				for (Map.Entry<String, String> entry : evt.getProperties().entrySet()) {
					// The previous statement is closed before the next is prepared, so only one
					// statement is open at a time; the last one is closed in the finally block.
					stmt.close();
					stmt = null;
					
					String key = entry.getKey();
					String value = entry.getValue();
					
					stmt = conn.prepareStatement(sql);
					// The long id is narrowed to int for the function's first argument.
					stmt.setInt(1, (int)id);
					stmt.setString(2, key);
					stmt.setString(3, value);
					stmt.executeQuery();
				}
	        }
	        
	        // 3. Insert bookmarks
	        if (evt.getBookmarks() != null) {
	        	sql = "SELECT qs_insert_or_update_bookmark(?, ?, ?);";
				for (Map.Entry<Date, String> entry : evt.getBookmarks().entrySet()) {
					stmt.close();
					stmt = null;
					
					Date key = entry.getKey();
					String value = entry.getValue();
					
					stmt = conn.prepareStatement(sql);
					stmt.setInt(1, (int)id);
					// Bookmark keys are Dates sent as Unix seconds, like the event dates, so two
					// keys within the same second send the same value.
					stmt.setLong(2, key.getTime() / 1000);
					stmt.setString(3, value);
					stmt.executeQuery();
				}
	        }
	        
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
	
		return id;
		
	}

	/**
	 * Updates the event whose id is evt.getId(), which must parse as an int, then sends every
	 * property and bookmark again through the same insert-or-update functions that addEvent uses.
	 * Null dates and notes are bound as SQL NULL. Unlike in addEvent, the system notes come before
	 * the user notes, in parameters 7 and 8, and the expire code is 1.
	 */
	public void updateEvent(ElogEvent evt) throws Exception {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			conn = ds.getConnection();
			
			// 1. Update an event
			String sql = "SELECT qs_update_event(?, ?, ?, ?, ?, ?, ?, ?);";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, Integer.parseInt(evt.getId()));
			if (evt.getDateFrom() != null) {
				stmt.setLong(2, evt.getDateFrom().getTime() / 1000);		// utcFrom
			} else {
				stmt.setNull(2, Types.BIGINT);
			}
			if (evt.getDateTo() != null) {
				stmt.setLong(3, evt.getDateTo().getTime() / 1000);			// utcTo
			} else {
				stmt.setNull(3, Types.BIGINT);
			}
			stmt.setInt(4, 1);											// maptype
			stmt.setInt(5, 1);											// createartifacts
			stmt.setInt(6, 1);											// expire
			if (evt.getSystemNotes() != null) {
				stmt.setString(7, evt.getSystemNotes());				// sysnotes
			} else {
				stmt.setNull(7, Types.VARCHAR);
			}
			if (evt.getUserNotes() != null) {
				stmt.setString(8, evt.getUserNotes());					// usernotes
			} else {
				stmt.setNull(8, Types.VARCHAR);
			}

			// The call is a SELECT, so executeQuery is used; the row it returns is not read.
			stmt.executeQuery();

	        // 2. Insert properties
	        if (evt.getProperties() != null) {
	        	sql = "SELECT qs_insert_or_update_property(?, ?, ?);";
				for (Map.Entry<String, String> entry : evt.getProperties().entrySet()) {
					// Same close-then-prepare pattern as in addEvent. This method keeps no
					// ResultSet, so the finally block closes only the last statement and the
					// connection.
					stmt.close();
					stmt = null;
					
					String key = entry.getKey();
					String value = entry.getValue();
					
					stmt = conn.prepareStatement(sql);
					stmt.setInt(1, Integer.parseInt(evt.getId()));
					stmt.setString(2, key);
					stmt.setString(3, value);
					stmt.executeQuery();
				}
	        }
	        
			// 3. Update bookmarks
	        if (evt.getBookmarks() != null) {
	        	sql = "SELECT qs_insert_or_update_bookmark(?, ?, ?);";
				for (Map.Entry<Date, String> entry : evt.getBookmarks().entrySet()) {
					stmt.close();
					stmt = null;
					
					Date key = entry.getKey();
					String value = entry.getValue();
					
					stmt = conn.prepareStatement(sql);
					stmt.setInt(1, Integer.parseInt(evt.getId()));
					stmt.setLong(2, key.getTime() / 1000);
					stmt.setString(3, value);
					stmt.executeQuery();
				}
	        }
	        
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
	
	}
	
	/**
	 * Writes one bookmark through qs_insert_or_update_bookmark. eventId is bound as a long here,
	 * whereas addEvent and updateEvent pass the id as an int; dateWhen must be non-null and is
	 * sent in whole seconds.
	 */
	public void addEventBookmark(String eventId, Date dateWhen, 
			String bookmark) throws Exception {

		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			conn = ds.getConnection();
			
			// Insert or update the bookmark
			String sql = "SELECT qs_insert_or_update_bookmark(?, ?, ?);";
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, Long.parseLong(eventId));					// eventId
			stmt.setLong(2, dateWhen.getTime() / 1000);					// bookmark timestamp
			stmt.setString(3, bookmark);								// bookmark value
			stmt.executeQuery();
	        
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}

	}

	/**
	 * Runs qs_search_by_property and merges its rows into one ElogEvent per eventid, returned in a
	 * HashMap keyed by that id with no defined order. A row is either a bookmark row, marked by a
	 * non-null bookmark_utc_when, or an event row that carries the event's fields and at most one
	 * property.
	 */
	public Map<Integer, ElogEvent> searchByProperty(int roleId, String propertyName,
			String propertyValue, boolean globalSearch) throws Exception {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Integer, ElogEvent> events = new HashMap<Integer, ElogEvent>();		// map: eventId -> event
		
		try {
			conn = ds.getConnection();
			String sql = "SELECT * FROM qs_search_by_property(?, ?, ?, ?)";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, roleId);											// roleId
			stmt.setString(2, propertyName);								// propertyName
			stmt.setString(3, propertyValue);								// propertyValue
			// The boolean is sent as an int flag: 1 for true, 0 for false.
			stmt.setInt(4, (globalSearch ? 1 : 0));							// globalSearch
			
			rs = stmt.executeQuery();
	        while (rs.next()) { 

	        	ElogEvent event = events.get(rs.getInt("eventid"));
	        	Map<String, String> properties = null;
	        	Map<Date, String> bookmarks = null;
	        	
	        	// if event not yet present in cache, create it
	        	if (event == null) {
	        		// The new event's maps are created here and filled in place by later rows;
	        		// later rows fetch them back from the event.
	        		properties = new HashMap<String, String>();
		        	bookmarks = new HashMap<Date, String>();
	        		event = new ElogEvent();
	        		event.setBookmarks(bookmarks);
	        		event.setProperties(properties);
	        		event.setId(String.valueOf(rs.getInt("eventid")));
	        		events.put(rs.getInt("eventid"), event);
	        	} else {
	        		properties = event.getProperties();
	        		bookmarks = event.getBookmarks();
	        	}

	        	// get bookmark
	        	long bookmark_utc_when = rs.getLong("bookmark_utc_when");
	        	// wasNull refers to the getter called just before it. getLong returns 0 for SQL
	        	// NULL, so the value alone cannot tell a missing bookmark from epoch zero.
	        	if (!rs.wasNull()) {
	        		String bookmark_text = rs.getString("bookmark_text");
	        		if (!rs.wasNull()) {
	        			// Seconds are scaled back to milliseconds, so 1700 becomes a Date at
	        			// 1700000 ms; a null text is stored as an empty string.
	        			bookmarks.put(new Date(bookmark_utc_when * 1000), bookmark_text);
	        		} else {
	        			bookmarks.put(new Date(bookmark_utc_when * 1000), "");
	        		}
	        		// Bookmark rows skip the event fields below, so an event whose rows are all
	        		// bookmark rows keeps only its id, its bookmarks and an empty property map.
	        		continue;
	        	}

	        	// get event data
	        	event.setObjectId(Integer.toString(rs.getInt("objid")));
	        	event.setSourceId(Integer.toString(rs.getInt("eventsource")));
	        	event.setDateFrom(new Date(rs.getLong("utc_from") * 1000));
	        	event.setDateTo(new Date(rs.getLong("utc_to") * 1000));
	        	event.setDateWhen(new Date(rs.getLong("utc_when") * 1000));
	        	event.setState(Integer.toString(rs.getInt("state")));
	        	event.setSystemNotes(rs.getString("message"));
	        	event.setUserNotes(rs.getString("note"));
	        	
	        	// get property
	        	String eventproperty_name = rs.getString("eventproperty_name");
	        	// A property whose value is null is stored as an empty string; a row with no
	        	// property name adds nothing.
	        	if (!rs.wasNull()) {
	        		String eventproperty_value = rs.getString("eventproperty_value");
	        		if (!rs.wasNull()) {
	        			properties.put(eventproperty_name, eventproperty_value);
	        		} else {
	        			properties.put(eventproperty_name, "");
	        		}
	        	}
	        }
	        
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
		
		return events;
	}

	/**
	 * Same as searchByProperty, except that qs_search_full_text takes the search text in place of
	 * a property name and value; rows are merged the same way into a HashMap keyed by eventid.
	 */
	public Map<Integer, ElogEvent> fullTextSearch(int roleId, String text, boolean globalSearch) throws Exception {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Integer, ElogEvent> events = new HashMap<Integer, ElogEvent>();		// map: eventId -> event
		
		try {
			conn = ds.getConnection();
			String sql = "SELECT * FROM qs_search_full_text(?, ?, ?)";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, roleId);											// roleId
			stmt.setString(2, text);										// text
			// The boolean is sent as the same 1/0 flag as in searchByProperty.
			stmt.setInt(3, (globalSearch ? 1 : 0));							// globalSearch
			
			rs = stmt.executeQuery();
	        while (rs.next()) { 

	        	ElogEvent event = events.get(rs.getInt("eventid"));
	        	Map<String, String> properties = null;
	        	Map<Date, String> bookmarks = null;
	        	
	        	// if event not yet present in cache, create it
	        	if (event == null) {
	        		properties = new HashMap<String, String>();
		        	bookmarks = new HashMap<Date, String>();
	        		event = new ElogEvent();
	        		event.setBookmarks(bookmarks);
	        		event.setProperties(properties);
	        		event.setId(String.valueOf(rs.getInt("eventid")));
	        		events.put(rs.getInt("eventid"), event);
	        	} else {
	        		properties = event.getProperties();
	        		bookmarks = event.getBookmarks();
	        	}

	        	// get bookmark
	        	long bookmark_utc_when = rs.getLong("bookmark_utc_when");
	        	// As before, wasNull refers to the bookmark_utc_when read just above it.
	        	if (!rs.wasNull()) {
	        		String bookmark_text = rs.getString("bookmark_text");
	        		if (!rs.wasNull()) {
	        			bookmarks.put(new Date(bookmark_utc_when * 1000), bookmark_text);
	        		} else {
	        			bookmarks.put(new Date(bookmark_utc_when * 1000), "");
	        		}
	        		continue;
	        	}

	        	// get event data
	        	event.setObjectId(Integer.toString(rs.getInt("objid")));
	        	event.setSourceId(Integer.toString(rs.getInt("eventsource")));
	        	// Times come back as Unix seconds; multiplying by 1000 is done in long, so the
	        	// product fits for any real date.
	        	event.setDateFrom(new Date(rs.getLong("utc_from") * 1000));
	        	event.setDateTo(new Date(rs.getLong("utc_to") * 1000));
	        	event.setDateWhen(new Date(rs.getLong("utc_when") * 1000));
	        	event.setState(Integer.toString(rs.getInt("state")));
	        	event.setSystemNotes(rs.getString("message"));
	        	event.setUserNotes(rs.getString("note"));
	        	
	        	// get property
	        	String eventproperty_name = rs.getString("eventproperty_name");
	        	if (!rs.wasNull()) {
	        		String eventproperty_value = rs.getString("eventproperty_value");
	        		if (!rs.wasNull()) {
	        			properties.put(eventproperty_name, eventproperty_value);
	        		} else {
	        			properties.put(eventproperty_name, "");
	        		}
	        	}
	        }
	        
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
		
		return events;
	}

	/**
	 * Loads full events for the given ids through qs_get_events and merges rows by eventid like
	 * the search methods, but returns a list ordered by each id's first appearance in the result.
	 * Ids with no rows are absent, and a repeated id still yields one event.
	 */
	public LinkedList<ElogEvent> getEvents(Collection<Integer> eventIds) 
			throws Exception {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		LinkedList<ElogEvent> eventList = new LinkedList<ElogEvent>();		// list to be returned
		// The map only finds the event already created for a row's id; the list keeps the order of
		// first appearance.
		Map<Integer, ElogEvent> eventMap = new HashMap<Integer, ElogEvent>();		// map: eventId -> event
		
		try {
			conn = ds.getConnection();
			String sql = "SELECT * FROM qs_get_events(?);";
			stmt = conn.prepareStatement(sql);

			// add array parameter
			// Builds an SQL integer array. An empty collection gives an empty array.
			Array sqlArray = conn.createArrayOf("integer", eventIds.toArray());
			// toArray yields Integer objects, which match the integer element type named in
			// createArrayOf.
			stmt.setArray(1, sqlArray);
			
			rs = stmt.executeQuery();
	        while (rs.next()) { 

	        	ElogEvent event = eventMap.get(rs.getInt("eventid"));
	        	Map<String, String> properties = null;
	        	Map<Date, String> bookmarks = null;
	        	
	        	// if event not yet present in cache, create it
	        	if (event == null) {
	        		properties = new HashMap<String, String>();
		        	bookmarks = new HashMap<Date, String>();
	        		event = new ElogEvent();
	        		event.setBookmarks(bookmarks);
	        		event.setProperties(properties);
	        		event.setId(String.valueOf(rs.getInt("eventid")));
	        		eventMap.put(rs.getInt("eventid"), event);
	        		// Added once, on first sight, so the list and the map always hold the same
	        		// event objects.
	        		eventList.add(event);
	        	} else {
	        		properties = event.getProperties();
	        		bookmarks = event.getBookmarks();
	        	}

	        	// get bookmark
	        	long bookmark_utc_when = rs.getLong("bookmark_utc_when");
	        	// Bookmark rows are handled as in the search methods: the timestamp is stored and
	        	// the event fields are skipped.
	        	if (!rs.wasNull()) {
	        		String bookmark_text = rs.getString("bookmark_text");
	        		if (!rs.wasNull()) {
	        			bookmarks.put(new Date(bookmark_utc_when * 1000), bookmark_text);
	        		} else {
	        			bookmarks.put(new Date(bookmark_utc_when * 1000), "");
	        		}
	        		continue;
	        	}

	        	// get event data
	        	event.setObjectId(Integer.toString(rs.getInt("objid")));
	        	event.setSourceId(Integer.toString(rs.getInt("eventsource")));
	        	event.setDateFrom(new Date(rs.getLong("utc_from") * 1000));
	        	event.setDateTo(new Date(rs.getLong("utc_to") * 1000));
	        	event.setDateWhen(new Date(rs.getLong("utc_when") * 1000));
	        	event.setState(Integer.toString(rs.getInt("state")));
	        	event.setSystemNotes(rs.getString("message"));
	        	event.setUserNotes(rs.getString("note"));
	        	
	        	// get property
	        	String eventproperty_name = rs.getString("eventproperty_name");
	        	if (!rs.wasNull()) {
	        		String eventproperty_value = rs.getString("eventproperty_value");
	        		if (!rs.wasNull()) {
	        			properties.put(eventproperty_name, eventproperty_value);
	        		} else {
	        			properties.put(eventproperty_name, "");
	        		}
	        	}
	        }
	        
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					LOG.warn("Error closing rsObjects");
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
		
		return eventList;
	}

	
	/**
	 * Calls two database functions in order on one connection: qs_remote_db_connect, then
	 * updateLocalDevsAndPerms. The second is not attempted if the first throws, and any SQL error
	 * is logged and rethrown as a RuntimeException.
	 */
	public void updateLocalDevsAndPerms() throws Exception {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			conn = ds.getConnection();
			
			// 1. Connect to the remote database
			String sql = "SELECT qs_remote_db_connect();";
			
			stmt = conn.prepareStatement(sql);
			stmt.executeQuery();
			// Closed and set to null before the second prepare, so the finally block closes only
			// the statement still open.
			stmt.close();
			stmt = null;
	        
			// 2. Update local devices and permissions
			sql = "SELECT updateLocalDevsAndPerms();";
			stmt = conn.prepareStatement(sql);
			// The returned row is not read.
			stmt.executeQuery();

			
		} catch (SQLException e) {
			LOG.error("SQL error: " + e.getLocalizedMessage());
			throw new RuntimeException("DB error: " + e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					LOG.warn("Error closing stObjects");
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					LOG.warn("Error closing connection");
				}
			}
		}
		
	}

	
}
