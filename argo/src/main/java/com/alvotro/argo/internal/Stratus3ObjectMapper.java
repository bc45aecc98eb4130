/*
 * Turns Stratus object descriptors into Argo model entities and narrows service permissions.
 * splitStratus3ObjectToArgoObjects picks a builder by descriptor type. Most builders return one
 * entity made from the id, the NAME attribute and the child ids. A device is the exception: a "DN"
 * subtype becomes a single node, and other subtypes become service entities followed by one device
 * entity that lists those services as its children. getEntityPermissions reads the service name
 * back out of a service id built by createModelService and applies a mask that depends on that
 * name.
 */
package com.alvotro.argo.internal;

import com.alvotro.argo.datamodel.Model3DModelObject;
import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.ModelAttribute;
import com.alvotro.argo.datamodel.ModelAvatarObject;
import com.alvotro.argo.datamodel.ModelDeviceObject;
import com.alvotro.argo.datamodel.ModelExternalObject;
import com.alvotro.argo.datamodel.ModelGUIObject;
import com.alvotro.argo.datamodel.ModelNodeObject;
import com.alvotro.argo.datamodel.ModelPermission;
import com.alvotro.argo.datamodel.ModelRoleObject;
import com.alvotro.argo.datamodel.ModelScheduleObject;
import com.alvotro.argo.datamodel.ModelService;
import com.alvotro.argo.datamodel.ModelSetObject;
import com.alvotro.argo.datamodel.ModelUserObject;
import com.alvotro.argo.om.ArgoDeviceServices;
import com.alvotro.argo.om.StratusObjectDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields, so every call builds new entities from its argument alone.
 */
public class Stratus3ObjectMapper {
	
	/**
	 * All branches except DEVICE return an Arrays.asList view, which has a fixed size, so callers
	 * cannot add to or remove from it. Types with no case here fall through to the exception.
	 */
	public Collection<ModelAbstractEntity> splitStratus3ObjectToArgoObjects( StratusObjectDescriptor object ) {
			
		switch ( object.type ) {
			case USER: return processUser( object );
			case ROLE: return processRole( object );
			case SET: return processSet( object );
			case DEVICE: return splitDevice( object );
			case GUI: return processGUI( object );
			case EXTERNAL_OBJECT: return processExternal( object );
			case MODEL_3D: return process3DModel( object );
			case SCHEDULE: return processSchedule( object );
			case AVATAR: return processAvatar( object );
		}
		
		throw new RuntimeException( "Stratus3ObjectMapper: Implement me !!!" );
		
	}

	/**
	 * The id must have the form "<object>.<service>" built by createModelService, and index 1 of
	 * the dot split gives the service. For example, "cam7.PTZ" gives "PTZ" and mask 0x60. Any
	 * service name other than the three listed keeps the permissions parsed from the string with
	 * no filter applied.
	 */
	public ModelPermission getEntityPermissions( ModelService entity, String stratusPermissionsString ) {
		String serviceName = entity.getId().split("\\.")[ 1 ];
		ModelPermission permissions =  new ModelPermission( stratusPermissionsString );
		if( serviceName.equals( ArgoDeviceServices.SRV_DESCRIBE ) ) {
			permissions.filterPermissions( 0x3FFF );
		} else if( serviceName.equals( ArgoDeviceServices.SRV_MEDIA ) ) {
			permissions.filterPermissions( 0xC );
		} else if( serviceName.equals( ArgoDeviceServices.SRV_PTZ ) ) {
			permissions.filterPermissions( 0x60 );
		}
		return permissions;
	}
		
	/**
	 * SET, ROLE, USER, AVATAR, EXTERNAL_OBJECT, MODEL_3D and SCHEDULE all follow this one-entity
	 * pattern. A missing NAME simply passes null as the name.
	 */
	private Collection<ModelAbstractEntity> processSet( StratusObjectDescriptor object ) {
		return Arrays.asList( new ModelAbstractEntity[]{ new ModelSetObject( object.id, object.attributes.get( "NAME" ), object.childrenIDs ) } );
	}
	
	private Collection<ModelAbstractEntity> processRole( StratusObjectDescriptor object ) {
		return Arrays.asList( new ModelAbstractEntity[]{ new ModelRoleObject( object.id, object.attributes.get( "NAME" ), object.childrenIDs ) } );
	}
	
	private Collection<ModelAbstractEntity> processUser( StratusObjectDescriptor object ) {
		return Arrays.asList( new ModelAbstractEntity[]{ new ModelUserObject( object.id, object.attributes.get( "NAME" ), object.childrenIDs ) } );
	}	
	
	private Collection<ModelAbstractEntity> processGUI( StratusObjectDescriptor object ) {
		// Uses NAME when it is present and falls back to URL otherwise. For example, a GUI with
		// only URL set is named by that URL.
		return Arrays.asList( new ModelAbstractEntity[]{ new ModelGUIObject( object.id, object.attributes.get( "NAME" ) != null ? object.attributes.get( "NAME" ) : object.attributes.get( "URL" ), object.childrenIDs ) } );
	}
	
	private Collection<ModelAbstractEntity> processAvatar( StratusObjectDescriptor object ) {
		return Arrays.asList( new ModelAbstractEntity[]{ new ModelAvatarObject( object.id, object.attributes.get( "NAME" ), object.childrenIDs ) } );
	}
	
	private Collection<ModelAbstractEntity> processExternal( StratusObjectDescriptor object ) {
		return Arrays.asList( new ModelAbstractEntity[]{ new ModelExternalObject( object.id, object.attributes.get( "NAME" ), object.childrenIDs ) } );
	}
	
	private Collection<ModelAbstractEntity> process3DModel( StratusObjectDescriptor object ) {
		return Arrays.asList( new ModelAbstractEntity[]{ new Model3DModelObject( object.id, object.attributes.get( "NAME" ), object.childrenIDs ) } );
	}
	
	private Collection<ModelAbstractEntity> processSchedule( StratusObjectDescriptor object ) {
		return Arrays.asList( new ModelAbstractEntity[]{ new ModelScheduleObject( object.id, object.attributes.get( "NAME" ), object.childrenIDs ) } );
	}

	/**
	 * Services are added before the device, so the device is always the last element of the list
	 * for non-node subtypes.
	 */
	private Collection<ModelAbstractEntity> splitDevice( StratusObjectDescriptor object ) {

		if( object.subtype.equals( "DN" ) ) {
			// A node is named by its HOST attribute rather than NAME, and it keeps the
			// descriptor's own child ids.
			return Arrays.asList( new ModelAbstractEntity[]{ new ModelNodeObject( object.id, object.attributes.get( "HOST" ), object.childrenIDs ) } );
		}
		
		ArrayList<ModelAbstractEntity> result = new ArrayList<ModelAbstractEntity>(); 

		if( object.subtype.equals( "DC" ) ) { result.addAll( splitCamera( object ) ); }
		if( object.subtype.equals( "DA" ) ) { result.addAll( splitAudio( object ) ); }
		// A subtype other than DC, DA, DR and DS adds no services, so the device is returned alone
		// with an empty child set.
		if( object.subtype.equals( "DR" ) || object.subtype.equals( "DS" ) ) { result.addAll( splitRelaySensor( object ) ); }
		
		// The device's children are the ids of the services built just above, not the descriptor's
		// childrenIDs.
		Set<String> childrenIDs = new HashSet<String>();
		for( ModelAbstractEntity entity: result ) {
			childrenIDs.add( entity.getId() );
		}
		
		// The device's second argument is UDID when present, otherwise OBJID.
		result.add( new ModelDeviceObject( object.id, object.attributes.get( "UDID" ) != null ? object.attributes.get( "UDID" ) : object.attributes.get( "OBJID" ), object.subtype, object.attributes.get( "NAME" ), childrenIDs ) );
				
		return result;
	}

	/**
	 * Service ids are "<object id>.<service name>", for example "cam7.MEDIA". getEntityPermissions
	 * depends on this format.
	 */
	private ModelService createModelService( StratusObjectDescriptor object, String serviceName ) {
		return new ModelService( object.id + "." + serviceName, serviceName, true, null );
	}
	
	/**
	 * Builds the DESCRIBE service. The object type attribute is the fixed value "Camera" for every
	 * device subtype that calls this method.
	 */
	private ModelAbstractEntity createDescribeServiceDescriptor( StratusObjectDescriptor object ) {
		ModelService ms = createModelService( object, ArgoDeviceServices.SRV_DESCRIBE ); 
		Map<String, ModelAttribute> attrs = new HashMap<String, ModelAttribute>();
		attrs.put( ArgoDeviceServices.ATTR_OBJ_TYPE, new ModelAttribute( ArgoDeviceServices.ATTR_OBJ_TYPE, "Object type", "Camera" ) );
		// A device without STAT_STATUS gets no status, since an attribute's value takes part in equals.
		if( object.attributes.get( "STAT_STATUS" ) != null ) {
			attrs.put( ArgoDeviceServices.ATTR_OBJ_STATUS, new ModelAttribute( ArgoDeviceServices.ATTR_OBJ_STATUS, "Status", object.attributes.get( "STAT_STATUS" ) ) );
		}
		// Uptime is stored even when STAT_UPTIME_SEC is absent, in which case its value is null.
		attrs.put( ArgoDeviceServices.ATTR_OBJ_UPTIME, new ModelAttribute( ArgoDeviceServices.ATTR_OBJ_UPTIME, "Uptime", object.attributes.get( "STAT_UPTIME_SEC" ) ) );
		if( object.nodeId != null ) {
			attrs.put( ArgoDeviceServices.ATTR_OBJ_MY_NODE, new ModelAttribute( ArgoDeviceServices.ATTR_OBJ_MY_NODE, "My node", object.nodeId ) );
		}
		ms.setAttributes( attrs );
		// ARCHSTATE must be present. The service is enabled only when ARCHSTATE is exactly "on".
		ms.setEnabled( object.attributes.get( "ARCHSTATE" ).equals( "on" ) );
		// The device's update timestamp becomes the service's change time, which replica code
		// compares against its cursor.
		ms.setChangeTimeMillis( object.tsDevUpdate );
		return ms;
	}
	
	private ModelAbstractEntity createMediaServiceDescriptor( StratusObjectDescriptor object ) {
		ModelService ms = createModelService( object, ArgoDeviceServices.SRV_MEDIA ); 
		Map<String, ModelAttribute> attrs = new HashMap<String, ModelAttribute>();
		// The value is read from MEDIA_FORMAT but stored under the key STAT_MEDIA_FORMAT.
		attrs.put( "STAT_MEDIA_FORMAT", new ModelAttribute( "STAT_MEDIA_FORMAT", "Stream media format", object.attributes.get( "MEDIA_FORMAT" ) ) );
		ms.setAttributes( attrs );
		ms.setEnabled( object.attributes.get( "ARCHSTATE" ).equals( "on" ) );
		ms.setChangeTimeMillis( object.tsDevUpdate );
		return ms;
	}
	
	private ModelAbstractEntity createPTZServiceDescriptor( StratusObjectDescriptor object ) {
		ModelService ms = createModelService( object, ArgoDeviceServices.SRV_PTZ ); 
		Map<String, ModelAttribute> attrs = new HashMap<String, ModelAttribute>();
		attrs.put( "POSITIONCTL", new ModelAttribute( "POSITIONCTL", "PTZ protocol", object.attributes.get( "POSITIONCTL" ) ) );
		ms.setAttributes( attrs );
		// POSITIONCTL must be present. Every value other than "none" enables PTZ.
		ms.setEnabled( !object.attributes.get( "POSITIONCTL" ).equals( "none" ) );
		ms.setChangeTimeMillis( object.tsDevUpdate );
		return ms;
	}

	/**
	 * Cameras get three services in the order DESCRIBE, MEDIA, PTZ.
	 */
	private Collection<ModelAbstractEntity> splitCamera( StratusObjectDescriptor object ) {
		Collection<ModelAbstractEntity> result = new ArrayList<ModelAbstractEntity>();

		result.add( createDescribeServiceDescriptor( object ) );
		result.add( createMediaServiceDescriptor( object ) );
		result.add( createPTZServiceDescriptor( object ) );
		
		return result;
	}
	
	/**
	 * Audio devices get only the DESCRIBE service.
	 */
	private Collection<ModelAbstractEntity> splitAudio( StratusObjectDescriptor object ) {
		Collection<ModelAbstractEntity> result = new ArrayList<ModelAbstractEntity>();
		result.add( createDescribeServiceDescriptor( object ) );
		return result;
	}
	
	/**
	 * Relays and sensors also get only the DESCRIBE service.
	 */
	private Collection<ModelAbstractEntity> splitRelaySensor( StratusObjectDescriptor object ) {
		Collection<ModelAbstractEntity> result = new ArrayList<ModelAbstractEntity>();
		result.add( createDescribeServiceDescriptor( object ) );
		return result;
	}
}
