// Stand-in for the Minecraft 1.21.11 server internals (net.minecraft.world.entity.EntityLiving), under the Spigot-mapped names the v1_21_R11 adapter calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeMapBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

/**
 * The server's living entity (Spigot name EntityLiving; Mojang
 * LivingEntity): head yaw, attributes (every one has max_health 20) and the items in its
 * equipment slots.
 */
public class EntityLiving extends Entity {
    private final AttributeMapBase attributes = new AttributeMapBase();
    private final Map<EnumItemSlot, ItemStack> equipment = new EnumMap<>(EnumItemSlot.class);

    public EntityLiving(EntityTypes<?> type, World level) {
        super(type, level);
        attributes.add(new AttributeModifiable("max_health", 20.0D));
    }

    /** Sets the head yaw. */
    public void r(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** Attributes. */
    public AttributeMapBase fw() {
        return attributes;
    }

    /** The item in the slot, the empty stack when none. */
    public ItemStack a(EnumItemSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Puts the item in the slot. */
    public void a(EnumItemSlot slot, ItemStack item) {
        equipment.put(slot, item);
    }
}
