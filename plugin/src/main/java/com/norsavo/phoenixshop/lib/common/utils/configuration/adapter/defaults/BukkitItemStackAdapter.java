/*
 * Reads an ItemStack from either a material name or an ItemStack the reader has already produced.
 * A name is resolved through Materials.match and becomes a new stack of that material. An existing
 * stack is returned as is. Writing hands the stack to the writer unchanged.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.lang.reflect.Type;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class BukkitItemStackAdapter extends ConfigAdapter<ItemStack, ItemStack> {

    @Override
    public ItemStack deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        // Only these two input types are accepted; anything else becomes a warning naming the type
        // found.
        if (!(object instanceof String) && !(object instanceof ItemStack)) {
            throw new WarningException("Expected \"String\" or \"ItemStack\", founded \"" + object.getClass().getSimpleName() + "\"");
        }

        if (object instanceof String) {
            // An unresolved name becomes a warning that quotes the configured text.
            Material material = Materials.match((String) object).orElse(null);
            if (material == null) {
                throw new WarningException("Material \"" + object.toString() + "\" does not exist.");
            }

            // Only the material is set, so the stack has the default amount and no metadata.
            return new ItemStack(material);
        }
        // The reader's ItemStack is returned directly, without copying.
        return (ItemStack) object;
    }

    @Override
    public ItemStack serialize(ConfigurationWriter writer, ItemStack item) {
        // The writer receives the stack object itself, so its own handling decides how the stack
        // is stored.
        return item;
    }
}
