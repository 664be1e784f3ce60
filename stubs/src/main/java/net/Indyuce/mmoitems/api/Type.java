// Stand-in for MMOItems' item type (net.Indyuce.mmoitems.api.Type).
package net.Indyuce.mmoitems.api;

import lombok.Getter;

public class Type {
    @Getter
    private final String id;

    public Type(String id) {
        this.id = id;
    }
}
