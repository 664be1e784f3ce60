package com.norsavo.phoenixshop.lib.common.utils.objects.sealed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.Validate;

/**
 * An ArrayList that can be sealed to prevent adding, removing or replacing elements.
 */
@Getter
@NoArgsConstructor
public class SealedArrayList<V> extends ArrayList<V> {

    /**
     * Serial version UID for serialization.
     */
    private static final long serialVersionUID = 582113598043164068L;

    /**
     * Indicates whether the list is sealed (immutable).
     */
    protected boolean sealed = true;

    /**
     * Constructs a SealedArrayList containing the elements of the given collection.
     * The list is unsealed while the elements are added and sealed again afterwards.
     *
     * @param list The collection of elements to add.
     */
    public SealedArrayList(Collection<V> list) {
        // Starts sealed, so the constructor must unseal before copying or the overridden add would
        // reject every element.
        if (list != null) {
            sealed = false;
            for (V value : list) {
                this.add(value);
            }
            // Sealed again after copying, so a null collection and a filled one both leave the
            // list sealed.
            sealed = true;
        }
    }

    /**
     * Adds an element to the list if it is not sealed.
     *
     * @param value The element to add.
     * @return true if the element was added, false otherwise.
     * @throws IllegalArgumentException if the list is sealed.
     */
    @Override
    public boolean add(V value) {
        // Validate.isTrue throws IllegalArgumentException when sealed, so callers never see a
        // false return for a rejected add.
        Validate.isTrue(!sealed, "ArrayList sealed");
        return super.add(value);
    }

    /**
     * Adds all elements from the specified collection to the list if it is not sealed.
     *
     * @param l The collection containing elements to be added.
     * @return true if the list changed, false otherwise.
     * @throws IllegalArgumentException if the list is sealed.
     */
    @Override
    public boolean addAll(Collection<? extends V> l) {
        Validate.isTrue(!sealed, "ArrayList sealed");
        return super.addAll(l);
    }

    /**
     * Removes the first occurrence of the specified value from the list if it is not sealed.
     *
     * @param value The element to be removed.
     * @return true if the element was removed, false otherwise.
     * @throws IllegalArgumentException if the list is sealed.
     */
    @Override
    public boolean remove(Object value) {
        Validate.isTrue(!sealed, "ArrayList sealed");
        return super.remove(value);
    }

    /**
     * Rejects bulk removal while sealed, the same as single remove.
     */
    @Override
    public boolean removeAll(Collection<?> l) {
        Validate.isTrue(!sealed, "ArrayList sealed");
        return super.removeAll(l);
    }

    /**
     * Replaces the element at the specified position in this list with the given value.
     *
     * @param index the index of the element to replace
     * @param value the value to be stored at the specified position
     * @return the element previously at the specified position
     * @throws IllegalArgumentException if the list is sealed
     */
    @Override
    public V set(int index, V value) {
        Validate.isTrue(!sealed, "ArrayList sealed");
        return super.set(index, value);
    }

    /**
     * Rejects inserting at a position while sealed, the same as add.
     */
    @Override
    public void add(int index, V value) {
        Validate.isTrue(!sealed, "ArrayList sealed");
        super.add(index, value);
    }

    /**
     * Rejects removal by position while sealed; iterator removal goes through this method.
     */
    @Override
    public V remove(int index) {
        Validate.isTrue(!sealed, "ArrayList sealed");
        return super.remove(index);
    }

    /**
     * Rejects conditional removal while sealed, the same as single remove.
     */
    @Override
    public boolean removeIf(Predicate<? super V> filter) {
        Validate.isTrue(!sealed, "ArrayList sealed");
        return super.removeIf(filter);
    }

    /**
     * Rejects clearing while sealed.
     */
    @Override
    public void clear() {
        Validate.isTrue(!sealed, "ArrayList sealed");
        super.clear();
    }

    /**
     * Safely modifies the list by unsealing it, running the provided modification,
     * and then sealing the list again.
     *
     * @param runnable The modification to perform on the list.
     * @return The modified SealedArrayList.
     */
    public SealedArrayList<V> modifySafe(Runnable runnable) {
        // The list is resealed only if the runnable returns normally; an exception thrown by it
        // leaves the list unsealed.
        sealed = false;
        runnable.run();
        sealed = true;
        // Returns this list itself, not a copy, so calls can be chained.
        return this;
    }
}
