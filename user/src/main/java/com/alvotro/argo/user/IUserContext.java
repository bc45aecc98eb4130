package com.alvotro.argo.user;

import com.alvotro.argo.datamodel.ModelRoleObject;

/**
 * This interface serves as a common interface to read information
 * about the current user.
 */
public interface IUserContext {

	/**
	 * Callers must catch or declare the checked Exception this declares.
	 */
	public ModelRoleObject getCurrentRole() throws Exception;
}
