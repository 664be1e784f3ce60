/*
 * Contract for database models that carry a settable integer id and hand out a lock object.
 */
package com.norsavo.phoenixshop.lib.common.services.services.database.context;

import com.norsavo.phoenixshop.sdk.api.database.DbModel;

public interface ModelIdentifier extends DbModel {

    void setId(int id);

    int getId();

    Object getLock();

}
