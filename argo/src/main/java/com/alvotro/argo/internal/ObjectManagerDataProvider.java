/*
 * Supplies the AbstractDataProvider hooks with Argo entities built from database object rows. Full
 * per-role lists re-read all objects once allObjects is older than updateInterval. They keep only
 * the ids in the caller's set, copy children, permissions and node id from that role's links map,
 * and split each row into Argo entities with Stratus3ObjectMapper. Incremental lists map the rows
 * changed since a time, with no role filter; onEntityUpdated then attaches children and
 * permissions for a role. getCameraID registers a camera with a central host by HTTP POST and
 * returns the new object id.
 */
package com.alvotro.argo.internal;

import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelDeviceObject;
import com.alvotro.argo.datamodel.ModelService;
import com.alvotro.argo.datamodel.provider.IObjectManagerDataProvider;
import com.alvotro.argo.om.AbstractDataProvider;
import com.alvotro.argo.om.StratusObjectDescriptor;
import com.alvotro.argo.stat.ArgoStatConstants;
import com.alvotro.argo.stat.IArgoStat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ObjectManagerDataProvider extends AbstractDataProvider<ModelAbstractEntity> implements
		IObjectManagerDataProvider {

	/*
	 * All Stratus objects living in this node
	 */
	private LinkedList<StratusObjectDescriptor> allObjects = new LinkedList<StratusObjectDescriptor>();

	/*
	 * Update time of allObjects list
	 */
	private long lastObjectsUpdated;

	private Stratus3ObjectMapper objMapper = new Stratus3ObjectMapper();
	private IArgoStat stat;

	public ObjectManagerDataProvider() {
		super(1000000L,
				2000L,
				OM_SERVER_UPDATE_NOTIFICATION);
	}

	@Override
	protected LinkedList<ModelAbstractEntity> getDescendingSortedEntitiesForRole(
			long maxReplicaSize, String roleId, Set<String> objs) {
		// Stratus objects for given role
		Map<String, StratusObjectDescriptor> linksForRole = links.get(roleId);

		// Passing 0L asks for rows changed since time zero, so the whole object list is read
		// rather than an increment.
		if (System.currentTimeMillis() > lastObjectsUpdated + updateInterval) {
			// DB Objects are outdated. Query to DB for non-incremental data
			allObjects = dbHelper.getObjects(0L);
		}

		LinkedList<ModelAbstractEntity> result = new LinkedList<ModelAbstractEntity>();
		for (StratusObjectDescriptor obj : allObjects) {
			// Each id in objs must have an entry in linksForRole, because the next three lines
			// read that entry without a null check.
			if (objs.contains(obj.id)) {
				// These writes change the shared descriptor in allObjects, so a later call for
				// another role replaces these fields with that role's links.
				obj.childrenIDs = linksForRole.get(obj.id).childrenIDs;
				obj.role2permissions = linksForRole.get(obj.id).role2permissions;
				obj.nodeId = linksForRole.get(obj.id).nodeId;
				Collection<ModelAbstractEntity> generatedArgoObjects = objMapper
						.splitStratus3ObjectToArgoObjects(obj);
				for (ModelAbstractEntity e : generatedArgoObjects) {
					// Only services carry a permission; role2permissions is keyed by role, so this
					// lookup yields the current role's permission string, which the mapper turns
					// into a ModelPermission.
					if (e instanceof ModelService) {
						// store permissions for service here
						ModelService service = (ModelService) e;
						String stratusPermissionsString = linksForRole.get(
								obj.id).role2permissions.get(roleId);
						service.setPermission(objMapper.getEntityPermissions(
								service, stratusPermissionsString));
					}
					result.add(e);
				}
			}
		}
		LOG.info("Role " + roleId + ": " + linksForRole.toString());
		return result;
	}

	@Override
	protected LinkedList<ModelAbstractEntity> getDescendingSortedChangedEntities(
			long maxReplicaSize, long lastChangeMillis) {
		LinkedList<ModelAbstractEntity> result = new LinkedList<ModelAbstractEntity>();
		// Changed rows are mapped without permissions or children; onEntityUpdated adds those for
		// each role afterwards.
		LinkedList<StratusObjectDescriptor> changedObjects = dbHelper
				.getObjects(lastChangeMillis);
		for (StratusObjectDescriptor obj : changedObjects) {
			Collection<ModelAbstractEntity> generatedArgoObjects = objMapper
					.splitStratus3ObjectToArgoObjects(obj);
			for (ModelAbstractEntity e : generatedArgoObjects) {
				result.add(e);
			}
		}
		return result;
	}

	@Override
	protected void onEntityUpdated(ModelAbstractEntity e, String roleId) {
		// It is uncomfortable but Stratus data model is provided not to Stratus
		// objects themselves, but to service objects. However link objects
		// relates to only stratus objects. Therefore we have to map services on
		// its stratus objects to find objects in 'links' to set corresponding
		// values to service objects
		Map<String, StratusObjectDescriptor> linksForRole = links.get(roleId);
		// Device objects keep their own list of children
		if (!(e instanceof ModelDeviceObject)) {
			// Entity ids are a Stratus object id plus optional dot suffixes, so "104.1" splits to
			// "104", the key of its parent in linksForRole; "[.]" matches a literal dot.
			e.setChildrenIDs(linksForRole.get(e.getId().split("[.]")[0]).childrenIDs);
		}
		if (e instanceof ModelService) {
			ModelService service = (ModelService) e;
			String stratusPermissionsString = linksForRole.get(
					e.getId().split("[.]")[0]).role2permissions.get(roleId);
			service.setPermission(objMapper.getEntityPermissions(service,
					stratusPermissionsString));
		}
	}

	@Override
	protected boolean checkStratusPermissions(String perms) {
		// Every permission string is accepted.
		return true;
	}

	@Override
	public String getCameraID(String HWID) throws Exception {
		// 1. Request POST to /api/privcall.php -d
		// "function=addObject&type=camera&nodeid=...&attributes={..}"
		// 2. If ok, return ID obtained from JSON as a result of command
		URL addObjectUrl = new URL("http://" + System.getProperty("argo.central.host", "10.8.0.1") + "/api/privcall.php");
		HttpURLConnection addObjectConn = (HttpURLConnection) addObjectUrl
				.openConnection();

		BufferedReader confReader = null;
		// The first config file found is read, and its first line of the form OBJID=value gives
		// the node id: "OBJID=57" yields "57". If no such line exists, objid stays empty.
		if (new File("/var/avatar/conf/av/conf").exists()) {
			// iStream
			confReader = new BufferedReader(
					new FileReader("/var/avatar/conf/av/conf"));
		} else {
			// Stratus
			confReader = new BufferedReader(
					new FileReader("/var/sarch/conf/node/conf"));
		}

		String objid = "";
		String line;
		while ((line = confReader.readLine()) != null) {
			String[] configuration = line.split("=");
			if ((configuration.length >= 2) && (configuration[0].equals("OBJID"))) {
				objid = configuration[1];
				break;
			}
		}
		confReader.close();

		// JSONObject.quote escapes quotes and backslashes inside HWID, and the whole attributes
		// object is URL-encoded so that its braces and commas survive the form body.
		String rawData = "function=addObject" + "&type=" + "camera" + "&nodeid="
				+ objid + "&attributes=" + URLEncoder.encode("{\"HWID\":" + JSONObject.quote(HWID)
						+ ",\"CAMERAMODEL\":\"iStream\",\"MEDIA_FORMAT\":\"h264\"}");
		String type = "application/x-www-form-urlencoded";
		URLEncoder.encode(rawData);
		addObjectConn.setDoOutput(true);
		addObjectConn.setRequestMethod("POST");
		addObjectConn.setRequestProperty("Content-Type", type);
		// Content-Length counts characters, which equals the byte count when rawData is ASCII.
		addObjectConn.setRequestProperty("Content-Length",
				String.valueOf(rawData.length()));
		OutputStream os = addObjectConn.getOutputStream();
		os.write(rawData.getBytes());
		os.flush();
		os.close();

		String res = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				addObjectConn.getInputStream()));
		while ((line = reader.readLine()) != null) {
			res += line;
		}
		reader.close();
		JSONTokener tokener = new JSONTokener(res);
		JSONObject jResponse = new JSONObject(tokener);
		// The response body is a JSON object: any code other than 200 raises its error text, and
		// otherwise "obj" holds the id of the new camera.
		if (jResponse.getInt("code") != 200) {
			throw new Exception(jResponse.getString("error"));
		}

		// stat must be set through setStatService before this point, and for one product the local
		// devices and permissions are reloaded before the id is returned.
		if (stat.get(IArgoStat.Key.PRODUCT_NAME).equals(ArgoStatConstants.AVATAR)) {
			dbHelper.updateLocalDevsAndPerms();
		}
		return jResponse.getString("obj");
	}

	public void setStatService(IArgoStat stat) {
		this.stat = stat;
	}
}
