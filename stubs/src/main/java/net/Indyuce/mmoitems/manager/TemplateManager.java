// Stand-in for MMOItems' template manager: the templates the plug-in read.
package net.Indyuce.mmoitems.manager;

import java.util.Collection;

import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.template.MMOItemTemplate;

import stubs.plugins.ItemCatalog;

public class TemplateManager {
    private final ItemCatalog items;

    public TemplateManager(ItemCatalog items) {
        this.items = items;
    }

    /** Keys without a "TYPE:" part are no templates. */
    public Collection<MMOItemTemplate> collectTemplates() {
        return items.ids().stream().filter(key -> key.contains(":"))
                .map(key -> new MMOItemTemplate(new Type(key.substring(0, key.indexOf(':'))), key.substring(key.indexOf(':') + 1)))
                .toList();
    }

    public ItemCatalog items() {
        return items;
    }
}
