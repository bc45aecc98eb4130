/*
 * Declares a contract for listing, saving and deleting model view objects, where any operation may
 * throw a checked Exception.
 */
package com.alvotro.argo.viewmanager;

import com.alvotro.argo.datamodel.ModelViewObject;

import java.util.Collection;

public interface IViewManager {

    Collection<ModelViewObject> getAllViews() throws Exception;

    String saveView(ModelViewObject modelViewObject) throws Exception;

    void deleteView(String viewId) throws Exception;

}
