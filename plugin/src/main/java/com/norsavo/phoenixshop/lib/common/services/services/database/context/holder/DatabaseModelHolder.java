/*
 * Contract for a wrapper around a ModelIdentifier model with its own integer database id and a
 * dirty flag, which DatabaseList reads and clears.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.context.holder;

import com.norsavo.phoenixshop.lib.common.services.services.database.context.ModelIdentifier;

public interface DatabaseModelHolder<T extends ModelIdentifier> {

    int getDatabaseId();

    void setDatabaseId(int databaseId);

    T getDatabaseModel();

    void markDirty();
    void unmarkDirty();
    boolean isDirty();

}
