package com.alvotro.argo.subject;

import com.alvotro.argo.datamodel.ModelRoleObject;
import com.alvotro.argo.user.IUserContext;

import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.support.DelegatingSubject;

/**
 * Shiro subject of a signed-in client: its user id, the address it calls from, the role it works
 * in and every role it holds, keyed by role id.
 */
public class ArgoSubject extends DelegatingSubject implements IUserContext {

	private final String userId;
	private final InetSocketAddress address;
	private final ModelRoleObject currentRole;
	private final Map<String, ModelRoleObject> allRoles;

	public ArgoSubject(String userId, InetSocketAddress address, ModelRoleObject currentRole,
			Map<String, ModelRoleObject> allRoles, SecurityManager securityManager) {
		super(new SimplePrincipalCollection(userId, "argo"), true, address.getHostString(), null, securityManager);
		this.userId = userId;
		this.address = address;
		this.currentRole = currentRole;
		this.allRoles = allRoles;
	}

	@Override
	public ModelRoleObject getCurrentRole() {
		return currentRole;
	}

	public Map<String, ModelRoleObject> getAllRoles() {
		return allRoles;
	}

	public String getUserId() {
		return userId;
	}

	public InetSocketAddress getAddress() {
		return address;
	}
}
