// Stand-in for MMOItems' item template (net.Indyuce.mmoitems.api.item.template.MMOItemTemplate).
package net.Indyuce.mmoitems.api.item.template;

import lombok.Getter;

import net.Indyuce.mmoitems.api.Type;

@Getter
public class MMOItemTemplate {
    private final Type type;
    private final String id;

    public MMOItemTemplate(Type type, String id) {
        this.type = type;
        this.id = id;
    }
}
