/*
 * Serves the same fixed tree of sets, devices and services to every caller, whatever the role or
 * the last known change time. Full and incremental requests both return the one shared update
 * object, whose data is built afresh on each call.
 */
package com.alvotro.argo.internal;

import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelDeviceObject;
import com.alvotro.argo.datamodel.ModelService;
import com.alvotro.argo.datamodel.ModelSetObject;
import com.alvotro.argo.datamodel.provider.IModelDataProvider;
import com.alvotro.argo.datamodel.provider.IModelDataUpdate;
import com.alvotro.argo.datamodel.provider.IObjectManagerDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class SimulatedOM implements IObjectManagerDataProvider {

	@Override
	public String getEventAdminChangeNotificationTopic() {
		return OM_SERVER_UPDATE_NOTIFICATION;
	}

	@Override
	public IModelDataUpdate getEntities() {
		return upd;
	}

	@Override
	public IModelDataUpdate getChangedEntities(long lastKnownChangeTimeMillis) throws IModelDataProvider.ProviderSnapshotExpired {
		// The time is ignored, so this never throws ProviderSnapshotExpired and always returns all
		// thirteen entities.
		return upd;
	}

	@Override
	public long getReplicaSize() {
		return upd.getReplicaTargetSize();
	}

	@Override
	public String getCurrentClientRole() {
		return null;
	}
	
	/**
	 * The change time is the current clock, so each poll reports a newer time than the previous
	 * one.
	 */
	IModelDataUpdate upd = new IModelDataUpdate() {
		
		private static final long serialVersionUID = 4064676833980141758L;

		@Override
		public long getChangeTimeMillis() {
			return System.currentTimeMillis();
		}
	
		@Override
		public long getReplicaTargetSize() {
			return 1000L;
		}
	
		@Override
		public Collection<ModelAbstractEntity> getData() {
			Collection<ModelAbstractEntity> data = new ArrayList<ModelAbstractEntity>();
			// Set 11 holds subsets 21 and 22, while set 12 holds devices directly; device 101
			// appears under both 12 and 21, so one device can sit in more than one set.
			data.add(new ModelSetObject("11", "Set 11", new HashSet<String>(Arrays.asList("21", "22"))));
			data.add(new ModelSetObject("12", "Set 12", new HashSet<String>(Arrays.asList("101", "102", "104"))));
			data.add(new ModelSetObject("21", "SubSet 21", new HashSet<String>(Arrays.asList("101", "103"))));
			data.add(new ModelSetObject("22", "SubSet 22", new HashSet<String>(Arrays.asList("102", "201", "202"))));
			data.add(new ModelDeviceObject("101", "DC101", "DC", "Camera 1", new HashSet<String>(Arrays.asList(new String[]{}))));
			// Devices 102 and 103 carry an empty string and a null in their second field, while
			// the other devices carry a value there.
			data.add(new ModelDeviceObject("102", "", "DC", "Camera 2", new HashSet<String>(Arrays.asList(new String[]{}))));
			data.add(new ModelDeviceObject("103", null, "DC", "Camera 3", new HashSet<String>(Arrays.asList(new String[]{}))));
			// Device 104 lists its three services as children, and each service id is the device
			// id followed by a dot and a number.
			data.add(new ModelDeviceObject("104", "DC104", "DC", "Camera 4", new HashSet<String>(Arrays.asList("104.1", "104.2", "104.3"))));
			data.add(new ModelService("104.1", "Live video", true, null));
			data.add(new ModelService("104.2", "Archived video", false, null));
			data.add(new ModelService("104.3", "PTZ control", true, null));
			data.add(new ModelDeviceObject("201", "DS201", "DC", "Sensor 1", new HashSet<String>(Arrays.asList(new String[]{}))));
			data.add(new ModelDeviceObject("202", "DS202", "DC", "Sensor 2", new HashSet<String>(Arrays.asList(new String[]{}))));
			return data;
		}
	
	};

	@Override
	public String getCameraID(String HWID) {
		return null;
	}
}
