package com.alvotro.argo.stubs;

import com.alvotro.argo.datamodel.ModelRoleObject;
import com.alvotro.argo.subject.ArgoSubject;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.util.ThreadContext;

/**
 * Stand-in for the sign-in service: it checks no credentials. It makes the project's ArgoSubject
 * for a user id, the client's address, the current role and the user's roles, and binds it to
 * the calling thread, where SecurityUtils.getSubject() finds it.
 */
public class SignIn {

	private static final SecurityManager SECURITY_MANAGER = new DefaultSecurityManager();

	public static ArgoSubject signIn(String userId, InetSocketAddress address, String currentRoleId, String... roleIds) {
		Map<String, ModelRoleObject> roles = new HashMap<String, ModelRoleObject>();
		for (String roleId : roleIds) {
			roles.put(roleId, new ModelRoleObject(roleId, "Role " + roleId));
		}
		roles.put(currentRoleId, new ModelRoleObject(currentRoleId, "Role " + currentRoleId));
		ArgoSubject subject = new ArgoSubject(userId, address, roles.get(currentRoleId), roles, SECURITY_MANAGER);
		ThreadContext.bind(subject);
		return subject;
	}
}
