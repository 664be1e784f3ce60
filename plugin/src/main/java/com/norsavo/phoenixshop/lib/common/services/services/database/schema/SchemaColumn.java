package com.norsavo.phoenixshop.lib.common.services.services.database.schema;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Represents a column in a database schema.
 * This class encapsulates the name, type, and size of a column.
 */
@Getter
@AllArgsConstructor
public class SchemaColumn {

    private String name;
    private String type;
    private int size;

    /**
     * Formats all three fields, for example "SchemaColumn[name=id, type=INT, size=11]".
     */
    public String toString() {
        return String.format("SchemaColumn[name=%s, type=%s, size=%d]", this.name, this.type, this.size);
    }
}
