package com.norsavo.phoenixshop.managers.shop;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.CompactConfig;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.LoadFirst;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;

import lombok.NoArgsConstructor;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * A stack a purchase hands over, or the stack a sale takes: an {@link ItemDefinition} with a
 * material of its own.
 */
@CompactConfig
@NoArgsConstructor
public class PurchaseItem extends ItemDefinition {

    @LoadFirst
    @ConfigField(always = true)
    private ComplexMaterial material = new ComplexMaterial(Material.STONE);

    /**
     * An item made from a stack: its material, its data when it has any, and its amount.
     */
    public static PurchaseItem from(ItemStack stack) {
        PurchaseItem item = new PurchaseItem();
        item.replaceItem(stack);
        item.setAmount(stack.getAmount());
        return item;
    }

    @Override
    public ComplexMaterial getMaterial() {
        return material;
    }

    @Override
    public void setMaterial(ComplexMaterial material) {
        this.material = material;
        // Changing the material drops what was built from the previous one.
        invalidate();
    }

    @Override
    public Configuration clone() {
        PurchaseItem copy = new PurchaseItem();
        copyTo(copy);
        copy.material = material.clone();
        return copy;
    }
}
