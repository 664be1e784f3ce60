/*
 * Keeps a hash set of model holders plus a map of pending INSERT, UPDATE and DELETE actions, so a
 * sync pass knows what to write. Adds and removes record actions, getDirtyObjects prunes stale
 * ones and adds UPDATE for dirty stored elements, and clearDirtyObjects then resets dirty flags
 * and empties the map. A database id of -1 is treated as not yet stored.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.context.holder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DatabaseList<V extends DatabaseModelHolder<?>> extends HashSet<V> {

    private static final long serialVersionUID = -2315199106272678986L;

    /**
     * Guarded by its own monitor, not by the set; additions to the set also take this monitor, so a
     * sync pass is safe while elements are added from another thread.
     */
    private final Map<V, DatabaseAction> objectsToSync = new HashMap<>();

    /**
     * Goes through addAll, so loaded holders that already have an id are not queued for insert.
     */
    public DatabaseList(Collection<V> objects) {
        super();
        addAll(objects);
    }

    /**
     * Queues INSERT whatever the id is; getDirtyObjects drops the entry if the object already has
     * an id. Re-adding a removed stored object replaces its DELETE with INSERT.
     */
    @Override
    public boolean add( V object ) {
        synchronized ( objectsToSync ) {
            objectsToSync.put(object, DatabaseAction.INSERT);

            return super.add( object );
        }
    }

    /**
     * Unlike add, queues INSERT only for ids of -1; returns true if any element was new to the
     * set.
     */
    @Override
    public boolean addAll( Collection<? extends V> objects ) {
        boolean added = false;
        for ( V object : objects ) {
            synchronized ( objectsToSync ) {
                if ( object.getDatabaseId() == -1 ) {
                    objectsToSync.put(object, DatabaseAction.INSERT);
                }

                added |= super.add(object);
            }
        }

        return added;
    }

    /**
     * A holder removed before it was ever stored queues nothing, and its old INSERT is pruned at
     * the next getDirtyObjects because the set no longer contains it.
     */
    public boolean remove( V object ) {
        if ( super.remove( object ) ) {
            if ( object.getDatabaseId() > -1 ) {
                synchronized ( objectsToSync ) {
                    objectsToSync.put( object, DatabaseAction.DELETE );
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean removeAll( Collection<?> objects ) {
        boolean removed = false;
        for ( Object object : objects ) {
            if ( super.remove( object ) ) {
                if ( ((V) object).getDatabaseId() > -1 ) {
                    synchronized ( objectsToSync ) {
                        objectsToSync.put( (V) object, DatabaseAction.DELETE );
                    }
                }
                removed = true;
            }
        }

        return removed;
    }

    public Map<V, DatabaseAction> getDirtyObjects() {
        synchronized ( objectsToSync ) {
            if ( objectsToSync.size() > 0 ) {
                Iterator<Map.Entry<V, DatabaseAction>> iterator = objectsToSync.entrySet().iterator();
                while ( iterator.hasNext() ) {
                    Map.Entry<V, DatabaseAction> i = iterator.next();
                    V object = i.getKey();
                    DatabaseAction databaseAction = i.getValue();

                    // Example: a holder with id 5 is removed (DELETE) and re-added (INSERT); it is
                    // now in the set with id 5, so INSERT is dropped and the loop below may queue
                    // UPDATE.
                    if ( databaseAction == DatabaseAction.INSERT && (!contains( object ) || object.getDatabaseId() != -1) ) {
                        iterator.remove();
                    } else if ( databaseAction == DatabaseAction.DELETE && (contains( object ) || object.getDatabaseId() == -1) ) {
                        iterator.remove();
                    }
                }
            }

            for ( V object : this ) {
                if ( object.isDirty() && object.getDatabaseId() != -1 ) {
                    // putIfAbsent keeps a pending INSERT or DELETE from being replaced by UPDATE.
                    objectsToSync.putIfAbsent(object, DatabaseAction.UPDATE);
                }
            }

            // Returns the internal map itself, so its entries stay until clearDirtyObjects runs.
            return objectsToSync;
        }
    }

    /**
     * Unmarks only holders that had a queued action, then forgets every action.
     */
    public void clearDirtyObjects() {
        synchronized ( objectsToSync ) {
            for ( V object : objectsToSync.keySet() ) {
                object.unmarkDirty();
            }

            objectsToSync.clear();
        }
    }

    public enum DatabaseAction {
        INSERT,
        UPDATE,
        DELETE
    }

}
