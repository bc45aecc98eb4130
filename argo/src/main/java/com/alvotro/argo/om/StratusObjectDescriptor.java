/*
 * Describes one object as public mutable fields: an id, a type derived from its subtype, an update
 * timestamp, a node id, string attributes, child ids and role permissions. Callers fill fields
 * directly and call setSubtype to set subtype and type together.
 */
package com.alvotro.argo.om;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StratusObjectDescriptor {
	public String id;
	public StratusObjectType type;
	public String subtype;
	public long tsDevUpdate;
	public String nodeId;
	public enum StratusObjectType {
		USER,
		ROLE,
		SET,	//Stratus set
		DEVICE,
		GUI,
		EXTERNAL_OBJECT,
		MODEL_3D,
		SCHEDULE,
		AVATAR
	}
	public Map<String,String> attributes;
	public Set<String> childrenIDs;
	public Map<String,String> role2permissions;
	
	/**
	 * Starts with an empty id and empty collections; type and subtype stay null until setSubtype
	 * runs.
	 */
	public StratusObjectDescriptor(){
		id = new String();
		attributes = new HashMap<String, String>();
		childrenIDs = new HashSet<String>();
		role2permissions = new HashMap<String, String>();
	}
	public String toString(){
		StringBuffer ret = new StringBuffer(); 
		ret.append("StratusObjectDescriptor");
		ret.append("@");
		ret.append(id);
		ret.append("@");
		ret.append(subtype);
		ret.append("=>");
		ret.append(childrenIDs.toString());
		ret.append("@");
		ret.append(tsDevUpdate);
		return ret.toString();
	}
	public boolean equals(Object obj){
		if ((null==obj) || !(obj instanceof StratusObjectDescriptor))
				return false;
		if (obj == this)
			return true;
		StratusObjectDescriptor other = (StratusObjectDescriptor) obj;
		if (this.id == other.id)
			return true;
		else
			return false;
	}
	// the first character of the subtype selects the object type
	public void setSubtype(String subtype){
		this.subtype = subtype;
		// A null subtype throws before the switch and an empty one throws here; "Dlamp" gives
		// DEVICE, while an unlisted letter such as 'Q' leaves the previous type in place.
		switch(subtype.charAt(0)){
		case 'U':
			type = StratusObjectType.USER;
			break;
		case 'R':
			type = StratusObjectType.ROLE;
			break;
		case 'S':
			type = StratusObjectType.SET;
			break;
		case 'D':
			type = StratusObjectType.DEVICE;
			break;
		case 'G':
			type = StratusObjectType.GUI;
			break;
		case 'X':
			type = StratusObjectType.EXTERNAL_OBJECT;
			break;
		case 'T':
			type = StratusObjectType.SCHEDULE;
			break;
		case 'M':
			type = StratusObjectType.MODEL_3D;
			break;
		case 'V':
			type = StratusObjectType.AVATAR;
			break;
		default:
			break;
		}
	}
}
