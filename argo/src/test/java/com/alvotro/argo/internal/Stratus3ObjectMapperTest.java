/*
 * Checks how Stratus3ObjectMapper turns a single descriptor into model entities. A camera
 * descriptor becomes three services (DESCRIBE, MEDIA, PTZ) followed by the device, which lists the
 * services as its children. A node descriptor becomes one node object. The mapper also narrows a
 * permission letter string so that each service keeps only its own bits.
 */
package com.alvotro.argo.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelDeviceObject;
import com.alvotro.argo.datamodel.ModelNodeObject;
import com.alvotro.argo.datamodel.ModelPermission;
import com.alvotro.argo.datamodel.ModelService;
import com.alvotro.argo.om.StratusObjectDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class Stratus3ObjectMapperTest {

	private final Stratus3ObjectMapper mapper = new Stratus3ObjectMapper();

	/**
	 * A camera descriptor with subtype DC. It has a name, a UDID and archive state, position
	 * control set to 'none', a media format, and two STAT_ attributes.
	 */
	private static StratusObjectDescriptor camera() {
		StratusObjectDescriptor d = new StratusObjectDescriptor();
		d.id = "104";
		d.setSubtype("DC");
		d.attributes.put("NAME", "Gate");
		d.attributes.put("UDID", "U104");
		d.attributes.put("ARCHSTATE", "on");
		d.attributes.put("POSITIONCTL", "none");
		d.attributes.put("MEDIA_FORMAT", "h264");
		d.attributes.put("STAT_STATUS", "ok");
		d.attributes.put("STAT_UPTIME_SEC", "60");
		return d;
	}

	@Test
	public void cameraGivesItsServicesThenTheDevice() {
		// Copies the result into a list to read it by position: the services come first, in a
		// fixed order, and the device comes last.
		List<ModelAbstractEntity> out = new ArrayList<ModelAbstractEntity>(mapper.splitStratus3ObjectToArgoObjects(camera()));
		assertEquals(4, out.size());
		assertEquals("104.DESCRIBE", out.get(0).getId());
		// On DESCRIBE, the STAT_STATUS and STAT_UPTIME_SEC values show up under the keys STATUS
		// and UPTIME.
		assertEquals("ok", ((ModelService) out.get(0)).getAttributes().get("STATUS").getValue());
		assertEquals("60", ((ModelService) out.get(0)).getAttributes().get("UPTIME").getValue());
		assertEquals("104.MEDIA", out.get(1).getId());
		assertEquals("104.PTZ", out.get(2).getId());
		// With ARCHSTATE 'on' and POSITIONCTL 'none', MEDIA is enabled and PTZ is not.
		assertTrue(((ModelService) out.get(1)).isEnabled());
		assertFalse(((ModelService) out.get(2)).isEnabled());
		ModelDeviceObject device = (ModelDeviceObject) out.get(3);
		assertEquals("U104", device.getUdId());
		// The device takes its UDID and its descriptive name from the descriptor's attributes.
		assertEquals("Gate", device.getDescriptiveName());
		assertEquals(new HashSet<String>(Arrays.asList("104.DESCRIBE", "104.MEDIA", "104.PTZ")), device.getChildrenIDs());
	}

	@Test
	public void permissionsNarrowPerService() {
		// By ModelPermissionTest, S, L, A and p give setup, live, archive and PTZ control; the
		// service suffix decides which of them each service keeps.
		String perms = "SLApv";
		ModelPermission describe = mapper.getEntityPermissions(new ModelService("1.DESCRIBE", "", true, null), perms);
		ModelPermission media = mapper.getEntityPermissions(new ModelService("1.MEDIA", "", true, null), perms);
		ModelPermission ptz = mapper.getEntityPermissions(new ModelService("1.PTZ", "", true, null), perms);
		assertTrue(describe.isPermittedAll(ModelPermission.PERM_DEV_SETUP | ModelPermission.PERM_DEV_ELOG_VIEW));
		assertTrue(media.isPermittedAll(ModelPermission.PERM_DEV_MEDIA_LIVE | ModelPermission.PERM_DEV_ARCHIVE));
		// MEDIA drops setup and PTZ control even though the string grants both.
		assertFalse(media.isPermittedAny(ModelPermission.PERM_DEV_SETUP | ModelPermission.PERM_DEV_PTZ_CONTROL));
		assertTrue(ptz.isPermittedAll(ModelPermission.PERM_DEV_PTZ_CONTROL));
		assertFalse(ptz.isPermittedAny(ModelPermission.PERM_DEV_MEDIA_LIVE));
	}

	@Test
	public void nodeDeviceGivesANode() {
		// Subtype DN gives a node, and its HOST attribute becomes the descriptive name.
		StratusObjectDescriptor d = new StratusObjectDescriptor();
		d.id = "7";
		d.setSubtype("DN");
		d.attributes.put("HOST", "node-a");
		List<ModelAbstractEntity> out = new ArrayList<ModelAbstractEntity>(mapper.splitStratus3ObjectToArgoObjects(d));
		assertEquals(1, out.size());
		assertTrue(out.get(0) instanceof ModelNodeObject);
		assertEquals("node-a", out.get(0).getDescriptiveName());
	}
}
