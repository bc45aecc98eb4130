/*
 * Declares what a model data provider offers for ElogEvent records: adding and updating them,
 * finding them by a property value or by full text, and reporting a time.
 */
package com.alvotro.argo.elog.api;

import com.alvotro.argo.datamodel.ElogEvent;
import com.alvotro.argo.datamodel.provider.IModelDataProvider;

import java.util.Date;
import java.util.Map;

public interface IElogDataProvider extends IModelDataProvider {

	public static final String ELOG_SERVER_UPDATE_NOTIFICATION = "com/alvotro/argo/datamodel/server/elog/updates";
	
	long addEvent(ElogEvent event) throws Exception;

	void updateEvent(ElogEvent event) throws Exception;
	
	/**
	 * Both searches return their matches in a map keyed by Integer, and any failure reaches the
	 * caller as a checked Exception.
	 */
	Map<Integer, ElogEvent> searchByProperty(String property, String value, boolean globalSearch) throws Exception;

	Map<Integer, ElogEvent> fullTextSearch(String value, boolean globalSearch) throws Exception;

	Date getTime();
}
