/*
 * Keeps a per-role replica of the newest entities and refreshes it on a background thread. Each
 * cycle reloads the role-to-object links from the database. When those links change, or nothing
 * has been loaded yet, every role's list is rebuilt. Otherwise entities changed since the last
 * change time are copied into each role that can see them, and each list is trimmed to
 * maxReplicaSize. After each rebuild or update, an EventAdmin event is posted per role on
 * "<topic>/<role>". Clients read their current role's list through getEntities or
 * getChangedEntities. setEventAdmin and setDataSource must be called before activate starts the
 * thread.
 */
package com.alvotro.argo.om;

import com.alvotro.argo.datamodel.ModelAbstractEntity;
import com.alvotro.argo.datamodel.provider.IModelDataProvider;
import com.alvotro.argo.datamodel.provider.IModelDataUpdate;
import com.alvotro.argo.datamodel.provider.ModelDataUpdate;
import com.alvotro.argo.subject.ArgoSubject;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the database queries, the permission check and a per-role hook on each copied
 * entity.
 */
public abstract class AbstractDataProvider <T extends ModelAbstractEntity > implements IModelDataProvider {
	
	/* Wrappers for maps */
	protected class LinksListMap extends HashMap<String, Map<String, StratusObjectDescriptor > > {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the newest tsDevUpdate of any descriptor read by updateLinks.
		 */
		long lastChangeMillis;
		/**
		 * Two maps are equal when their string forms match, so lastChangeMillis takes no part in
		 * the comparison.
		 */
		@Override
		public boolean equals( Object o ) {
			if( o == null || !(o instanceof AbstractDataProvider.LinksListMap) ) {
				return false;
			}
			if( o == this ) {
				return true;
			}
			return this.toString().equals( o.toString() );
		}
	}
	
	/**
	 * Maps a role id to its entity list, newest first.
	 */
	protected class EntitiesListMap extends HashMap<String, LinkedList<T>> {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the newest change time across all replicas, and serves as the cursor for
		 * incremental fetches.
		 */
		long lastChangeMillis;
	}
	
	protected final Logger LOG = LoggerFactory.getLogger( this.getClass() );

	/**
	 * Also used as the lock that guards every read and write of the replicas.
	 */
	private EntitiesListMap entities = new EntitiesListMap();	
	private EventAdmin eventAdmin;
		
	/**
	 * Upper bound on each role's list length and on each query's result size.
	 */
	protected final long maxReplicaSize;
	/**
	 * Milliseconds between update cycles. The pause is split into ten sleeps so that deactivate is
	 * noticed quickly.
	 */
	protected final long updateInterval;
	private final String eventAdminNotificationTopic;

	protected StratusDatabaseHelper dbHelper;
	
	private Thread dataPumper;
	/**
	 * Volatile so that the pumper thread sees the stop request made by deactivate.
	 */
	private volatile boolean dataPumperAlive = true;
	/**
	 * Maps role id to (object id to descriptor). updateLinks replaces the whole map rather than
	 * changing it in place.
	 */
	protected LinksListMap links = new LinksListMap();
		
	/**
	 * Expected to return at most limitTo entities for the given object ids, newest first. The
	 * rebuild keeps the first element as the newest.
	 */
	protected abstract LinkedList<T> getDescendingSortedEntitiesForRole( long limitTo, String roleID, Set<String> linkIDs );
	protected abstract LinkedList<T> getDescendingSortedChangedEntities( long limitTo, long changeTimeMillis );
	/**
	 * Runs on the role's own copy just before it is inserted, so changes made here stay within
	 * that role.
	 */
	protected abstract void onEntityUpdated( ModelAbstractEntity entity, String roleID );
	/**
	 * Returns true when a role's Stratus permission string grants access to the object.
	 */
	protected abstract boolean checkStratusPermissions( String permString );
	
	protected AbstractDataProvider( long maxReplicaSize, long updateInterval, String eventNotificationTopic ) {
		this.maxReplicaSize = maxReplicaSize;
		this.updateInterval = updateInterval;
		this.eventAdminNotificationTopic = eventNotificationTopic;
	}
		
	/**
	 * For example, base topic "t" and role "r1" give "t/r1", which matches the events posted by
	 * the pumper.
	 */
	@RequiresAuthentication
	public String getEventAdminChangeNotificationTopic() {
		return getNotificationTopic( getCurrentClientRole() );
	}

	/**
	 * Returns a copy of the role's list, so later updates do not change the returned data. An
	 * unknown or null role yields empty data.
	 */
	@RequiresAuthentication
	public IModelDataUpdate getEntities() {
		
		ModelDataUpdate upd = new ModelDataUpdate();
		upd.setChangeTimeMillis( this.entities.lastChangeMillis );
		upd.setReplicaTargetSize( maxReplicaSize );
		
		synchronized( entities ) {
			LinkedList<T> entities = this.entities.get( getCurrentClientRole() );
			if( entities == null ) {
				entities = new LinkedList<T>(); 
			}
			Collection<ModelAbstractEntity> data = new LinkedList<ModelAbstractEntity>( entities );
			upd.setData( data );
		}
		
		return upd;
	}
	
	@RequiresAuthentication
	public IModelDataUpdate getChangedEntities( long lastKnownChangeTimeMillis ) throws ProviderSnapshotExpired {
		
		// If the links changed after the client's timestamp, the role's visible objects may
		// differ, so the client must reload in full. For example, links at 5000 and a client at
		// 4000 throw.
		if( this.links.lastChangeMillis > lastKnownChangeTimeMillis ) {
			throw new IModelDataProvider.ProviderSnapshotExpired();
		}
						
		String currentRole = getCurrentClientRole();
		
		synchronized( entities ) {
			ModelDataUpdate upd = new ModelDataUpdate();
			upd.setChangeTimeMillis( entities.lastChangeMillis );
			upd.setReplicaTargetSize( maxReplicaSize );
			Collection<ModelAbstractEntity> entitiesForRole = new LinkedList<ModelAbstractEntity>();
			LinkedList<T> roleEntities = this.entities.get( currentRole );
			if( roleEntities != null ) {
				for( T e: roleEntities ) {
					// Only entries strictly newer than the client's timestamp are returned. For
					// example, a client at 4000 gets entities at 4001 and later.
					if( e.getChangeTimeMillis() > lastKnownChangeTimeMillis ) {
						entitiesForRole.add( e );
					}
				}
			}
			upd.setData( entitiesForRole );
			return upd;
		}
	}

	@Override
	public long getReplicaSize() {
		return maxReplicaSize;
	}

	@RequiresAuthentication
	public String getCurrentClientRole() {
		// Any failure, such as a subject with no current role, is printed and yields null.
		ArgoSubject currentUser = (ArgoSubject)SecurityUtils.getSubject();
		try {
			ModelAbstractEntity r = currentUser.getCurrentRole();
			return r.getId();
		} catch( Exception e ) {
			e.printStackTrace();
			return null;
		}
	}
		
	/**
	 * Rebuilds every role's list from scratch and posts one event per role.
	 */
	private void initialUpdateEntities() {
		
		synchronized( entities ) {
						
			if( links.size() == 0 ) {
				// With no links at all, the existing replicas are kept untouched.
				return; // Some not initialized yet objects' links occasion
			}

			entities.clear();
    		
			for( Map.Entry<String, Map<String, StratusObjectDescriptor>> entry: links.entrySet() ) {
    			
    			String roleId = entry.getKey();
    			Collection<StratusObjectDescriptor> descs = entry.getValue().values();
    			Set<String> objs = new HashSet<String>();
    			
    			for( StratusObjectDescriptor desc: descs ) {
    				objs.add( desc.id );
    			}
    			
    			// The set of object ids this role can see limits the query.
    			LinkedList<T> entitiesForRole = getDescendingSortedEntitiesForRole( this.maxReplicaSize, roleId, objs );
    			
    			entities.put( roleId, entitiesForRole );
			
    			// TODO: Check time !!!
    			if( !entitiesForRole.isEmpty() && entitiesForRole.getFirst().getChangeTimeMillis() > this.entities.lastChangeMillis ) {
    				// The list head is the newest entity, so this only ever raises the cursor.
    				// clear() does not reset it.
    				this.entities.lastChangeMillis = entitiesForRole.getFirst().getChangeTimeMillis();
    			}
    			
    			Event evt = new Event( getNotificationTopic( roleId ), (Map<String, ?>)null );
                eventAdmin.postEvent(evt);
    			
    		}	
		}
		
	}
	
	private void updateEntities() {

		/* Get current links object specifying all accessible objects for each role;
		   rebuild all replicas when links changed or nothing was loaded yet */
		if( updateLinks() || this.entities.lastChangeMillis == 0 ) {
			// A full rebuild replaces incremental merging whenever visibility may have changed.
			initialUpdateEntities();
			return;
		}
		
		synchronized( entities ) {
			// Inverts the links into object id to role ids, so each changed entity finds its roles
			// in one lookup.
			Map<String, Set<String>> transformedLinks = transformLinks();
						
			/* obtain all changed since last time objects (not necessary those that have access) */
			LinkedList<T> changedEntities = getDescendingSortedChangedEntities( this.maxReplicaSize, entities.lastChangeMillis );
			
			/* start copying and pushing objects from last to first
			   this allows to place the consistent replica on the writing side */
			Set<String> affectedRoles = new HashSet<String>();  
			
			// Walks from oldest to newest, so each addFirst leaves the newest entity at the front
			// and the cursor rises monotonically.
			for( int i = changedEntities.size() - 1; i >= 0; i-- ) {
			
				T newEntity = changedEntities.get( i );
				
				if( newEntity.getChangeTimeMillis() > this.entities.lastChangeMillis ) {
					this.entities.lastChangeMillis = newEntity.getChangeTimeMillis();
				}
									
				/* Update affected objects; an object that no role sees affects none */
				for( String roleId: transformedLinks.getOrDefault( newEntity.getObjectId().indexOf( '.' ) != -1 ? newEntity.getObjectId().split( "\\." )[ 0 ] : newEntity.getObjectId(), new HashSet<String>() ) ) {
																
					// Roles are found by the object id's part before the first dot. For example,
					// "cam7.MEDIA" is looked up as "cam7".
					LinkedList<T> entityListForRole = entities.get( roleId );
					if( entityListForRole == null ) {
						entityListForRole = new LinkedList<T>();
						entities.put( roleId, entityListForRole );
					}
													
					// Удаляем существующий объект из репликационного снэпшота 
					// TODO: Implement Map<String,T> in place of LinkedList<T> to speed up operation !!!
					for( int j = 0; j < entityListForRole.size(); j++ ){
						// Ids are unique within a role's list, so at most one old entry is
						// removed.
						if( entityListForRole.get( j ).getId().equals( newEntity.getId() ) ) {
							entityListForRole.remove( j );
							break;
						}
					}
												
					// Each role gets its own copy because onEntityUpdated may change it per role.
					// The entity's class needs a public constructor that takes a
					// ModelAbstractEntity.
					T copyEntity = ( T )copyOf( newEntity ); // clone to not affect other replicas
					
					onEntityUpdated( copyEntity, roleId );
							
					entityListForRole.addFirst( copyEntity ); 									
					affectedRoles.add( roleId );
												
				}
							
			}
			
			/* for all roles limit replica size */      
			/* Max replica size is a subject to modification (internal functionality) */
			for( String roleId: affectedRoles ) {
				LinkedList<T> entityListForRole = entities.get( roleId );
				// Trims the oldest entries from the tail until the list is back within
				// maxReplicaSize.
				while( entityListForRole.size() > maxReplicaSize ) {
					entityListForRole.removeLast();
				}
            	
				// Only roles that received at least one entity are notified.
				Event evt = new Event( getNotificationTopic( roleId ), (Map<String, ?>)null );
                eventAdmin.postEvent(evt);
			}
		}
		
	}
	
	/**
	 * Returns true and replaces links when the role-to-object visibility differs from the last
	 * cycle.
	 */
	private boolean updateLinks() {
		
		Map<String, StratusObjectDescriptor> objs = dbHelper.getLinks();
		
		LinksListMap newLinks = new LinksListMap();
		
		for( StratusObjectDescriptor desc: objs.values() ) {
			
			if( desc.tsDevUpdate > newLinks.lastChangeMillis ) {
				newLinks.lastChangeMillis = desc.tsDevUpdate;
			}
			
			for( Map.Entry<String, String> entry: desc.role2permissions.entrySet() ) {
				
				String role = entry.getKey();
				String perms = entry.getValue();
				
				// Only roles whose permission string passes the subclass check can see the object.
				if( checkStratusPermissions( perms ) ) {

					Map<String, StratusObjectDescriptor> descs = newLinks.get( role );
					if( descs == null ) {
						descs = new HashMap<String, StratusObjectDescriptor>();
						newLinks.put( role, descs );
					}
			        
				    descs.put( desc.id, desc );
				}
			
			}
			
		}
		
		// For performance reasons instead of copying old entities you can track what objects/links were changed and create replica according to them
		if( newLinks.equals( this.links ) ) {
			// Nothing to do anymore
			return false; 
		}
		
		this.links = newLinks;
		// Moves the cursor up to the link time once replicas exist. For example, entities at 3000
		// and links at 5000 set the cursor to 5000.
		if( this.entities.lastChangeMillis > 0  && this.entities.lastChangeMillis < this.links.lastChangeMillis ) {
			// TODO: Not true solution in case if links were added/removed after the last change
			this.entities.lastChangeMillis = this.links.lastChangeMillis;
		}
		return true;
	}
	
	private String getNotificationTopic( String role ) {
		return eventAdminNotificationTopic + "/" + role;
	}
	
	/**
	 * For example, {r1:{a,b}, r2:{a}} becomes {a:{r1,r2}, b:{r1}}.
	 */
	private Map<String, Set<String>> transformLinks() {
		
		/* Transform links representation to {objectId = {roleId1, roleId2, ...}} */
		Map<String, Set<String>> linksTransformed = new HashMap<String, Set<String>>();
		
		for( Map.Entry<String, Map<String, StratusObjectDescriptor>> entry: links.entrySet() ) {
			
			String roleId = entry.getKey();
			Collection<StratusObjectDescriptor> descs = entry.getValue().values();
			
			for( StratusObjectDescriptor desc: descs ) {
				
				Set<String> roles = linksTransformed.get( desc.id );
				
				if( roles == null ) {
					roles = new HashSet<String>();
					linksTransformed.put( desc.id, roles );
				}
				
				roles.add( roleId );
				
			}
			
		}
	
		return linksTransformed;
	}
	
	/**
	 * Copies through the class's public ModelAbstractEntity constructor. On any reflection failure
	 * the exception is printed and null is returned.
	 */
	private ModelAbstractEntity copyOf( ModelAbstractEntity original ) {
		Class<?> clz = original.getClass();
		ModelAbstractEntity copy = null;
		try {
			Constructor<?> ctor = clz.getConstructor( ModelAbstractEntity.class );
			copy = ( ModelAbstractEntity )ctor.newInstance( original );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return copy;
	}
	
	/* OSGi */
	
	public void activate() throws Exception {
		
		// Runs update cycles until deactivate clears the flag. An interrupt is only printed, and
		// the loop goes on.
		dataPumper = new Thread( new Runnable() {
			@Override
			public void run() {
				while( dataPumperAlive ) {
					try {	
						updateEntities();
						for( int i = 0; i < 10 && dataPumperAlive; i++ ) {
							// For example, 1000 ms gives ten 100 ms sleeps. Values below 10 give
							// zero-length sleeps because of integer division.
							Thread.sleep( updateInterval / 10 );
						}
					} catch( InterruptedException e ) {
						e.printStackTrace();
					}
				}
				
			}
		} );
		
		dataPumper.start();
				
	}
	
	public void deactivate() throws Exception {
		if( dataPumper != null ) {
			dataPumperAlive = false;
			// Waits for the current cycle to finish, plus at most one sleep slice.
			dataPumper.join();
		}
	}
	
	/**
	 * Must be set before activate, because each cycle posts events through it.
	 */
	public void setEventAdmin( EventAdmin eventAdmin ) {
		this.eventAdmin = eventAdmin;
	}
	
	/**
	 * Must be set before activate, because each cycle reads links through the helper.
	 */
	public void setDataSource( DataSource ds ) {
		this.dbHelper = new StratusDatabaseHelper( ds );
	}

}
