/*
 * Names of the three device services and the attribute keys used by the DESCRIBE service, shared
 * by the mapper and permission filtering.
 */
package com.alvotro.argo.om;

public class ArgoDeviceServices {
	public final static String SRV_DESCRIBE = "DESCRIBE";
	public final static String SRV_MEDIA = "MEDIA";
	public final static String SRV_PTZ = "PTZ";
	
	public final static String ATTR_OBJ_TYPE = "OTYPE";
	public final static String ATTR_OBJ_STATUS = "STATUS";
	public final static String ATTR_OBJ_UPTIME = "UPTIME";
	public final static String ATTR_OBJ_MY_NODE = "MY_NODE";
}
