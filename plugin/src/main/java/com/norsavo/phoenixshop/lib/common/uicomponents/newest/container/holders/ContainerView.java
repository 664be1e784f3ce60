/*
 * Represents one player's view of a container as a Bukkit inventory holder, carrying its
 * inventory, title, type, click handlers and click-cancel flags. A string-keyed metadata store
 * lets components keep per-view values, with keys optionally marked persistent; every metadata
 * method locks the metadata map, so the map and the persistent-key set change together. Drawing is
 * handed back to the owning container through updateView, which first moves itself onto the
 * viewer's scheduler thread.
 */
package com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.holders;

import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.AbstractContainer;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.ContainerType;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.context.ClickViewContext;
import com.norsavo.phoenixshop.lib.common.uicomponents.newest.container.events.EventBus;
import com.norsavo.phoenixshop.sdk.platforms.server.ServerPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.Validate;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

@Getter
public class ContainerView implements InventoryHolder {
    @Setter protected AbstractContainer container;
    protected final Player viewer;
    @Setter protected ContainerType containerType;
    @Setter protected String containerTitle;
    @Setter protected Inventory inventory;
    /**
     * Click handlers for this view, starting as an empty array rather than null.
     */
    @Setter protected Consumer<ClickViewContext>[] consumers = new Consumer[0];
    @Setter protected boolean cancelOnContainerClick = true;
    @Setter protected boolean cancelOnOtherInventoryClick = true;
    /**
     * Volatile so a close flag set on one thread is seen by other threads without locking.
     */
    @Setter protected volatile boolean closed;
    private Map<String, Object> metadata = new HashMap<>();
    /**
     * Keys flagged persistent by setMetadata; a key leaves this set only when removeMetadata
     * removes a non-null value for it.
     */
    private Set<String> persistentMetadataKeys = new HashSet<>();
    private EventBus<ContainerView> eventBus = new EventBus<>();

    public ContainerView(AbstractContainer container, Player viewer) {
        this.container = container;
        this.viewer = viewer;
    }

    public Object getMetadata(String key) {
        synchronized (metadata) {
            return metadata.get(key);
        }
    }

    /**
     * Returns null for an absent key, but Validate throws IllegalArgumentException when the stored
     * value is not an instance of clazz.
     */
    public  <T> T getMetadataOrNull(String key, Class<T> clazz) {
        synchronized (metadata) {
            Object data = metadata.get(key);
            if(data == null) return null;
            Validate.isTrue(clazz.isInstance(data), String.format("Cannot cast %s to %s", data.getClass().getSimpleName(), clazz.getSimpleName()));
            return clazz.cast(data);
        }
    }

    /**
     * When the key is absent, the supplied value is stored as persistent and returned; setMetadata
     * takes the same monitor again, which Java allows because monitors are reentrant. When the key
     * is present, the supplier is still called to get a class for the type check, so it must
     * tolerate extra calls; for example, a supplier yielding an ArrayList rejects a stored
     * LinkedList.
     */
    public  <T> T computeMetadataIfAbsent(String key, Supplier<T> supplier) {
        synchronized (metadata) {
            Object data = metadata.get(key);
            if(data == null) {
                T newValue = supplier.get();
                setMetadata(key, newValue, true);
                return newValue;
            }
            Validate.isTrue(supplier.get().getClass().isInstance(data), String.format("Cannot cast %s to %s", data.getClass().getSimpleName(), supplier.get().getClass().getSimpleName()));
            return (T) data;
        }
    }

    /**
     * Strict form: throws IllegalArgumentException for an absent or null value as well as for a
     * wrong type.
     */
    public  <T> T getMetadata(String key, Class<T> clazz) {
        synchronized (metadata) {
            Object data = metadata.get(key);
            Validate.isTrue(data != null, "Data is null");
            Validate.isTrue(clazz.isInstance(data), String.format("Cannot cast %s to %s", data.getClass().getSimpleName(), clazz.getSimpleName()));
            return clazz.cast(data);
        }
    }

    /**
     * The default's runtime class is the type checked against, so a default of 0 (an Integer)
     * rejects a stored Long. If both the stored value and the default are null, the result is
     * null.
     */
    public <T> T getMetadata(String key, T defaultObject) {
        synchronized (metadata) {
            Object data = metadata.get(key);
            if(data == null && defaultObject == null) return null;
            if(data != null) {
                Validate.isTrue(defaultObject.getClass().isInstance(data), String.format("Cannot cast %s to %s", data.getClass().getSimpleName(), defaultObject.getClass().getSimpleName()));
            }
            return data == null ? defaultObject : (T) data;
        }
    }

    /**
     * Overwrites any earlier value, and passing persistent=false does not clear an earlier
     * persistent mark for the key.
     */
    public void setMetadata(String key, Object value, boolean persistent) {
        synchronized (metadata) {
            metadata.put(key, value);
            if(persistent) {
                persistentMetadataKeys.add(key);
            }
        }
    }

    public Object removeMetadata(String key) {
        synchronized (metadata) {
            Object removed = metadata.remove(key);
            if(removed != null) {
                persistentMetadataKeys.remove(key);
            }
            return removed;
        }
    }

    public boolean containsMetadata(String key) {
        synchronized (metadata) {
            return metadata.containsKey(key);
        }
    }

    public ServerPlugin getPlugin() {
        return this.container.getPlugin();
    }

    public void updateView() {
        // When the current thread does not own the viewer, this method is re-run through runSync
        // and returns at once, so the work below happens only on the owning thread.
        if (!this.getPlugin().getScheduler().isOwnedByCurrentThread(viewer)) {
            this.getPlugin().getScheduler().runSync(viewer, this::updateView);
            return;
        }

        // A viewer already in the container's viewer context, keyed by UUID, gets a refresh;
        // otherwise the container opens this view.
        if(container.getViewersContext().containsKey(viewer.getUniqueId())) {
            this.container.updateView(this);
        } else {
            this.container.open(this);
        }
    }
}
