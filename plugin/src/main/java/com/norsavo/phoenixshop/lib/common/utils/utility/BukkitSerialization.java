package com.norsavo.phoenixshop.lib.common.utils.utility;

import com.norsavo.phoenixshop.lib.common.utils.inventory.ItemStackUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Items stored as Base64 text: a count, then that many serialized stacks (the format of
 * ItemStackUtil, which shop items, chest shops and transactions are saved in).
 */
public class BukkitSerialization {

    public static String serializeListToBase64(List<ItemStack> items) {
        return ItemStackUtil.serializeItems(items);
    }

    public static List<ItemStack> deserializeListFromBase64(String data) {
        return ItemStackUtil.deserializeItems(data);
    }

    /**
     * Unlike the list form, empty slots are kept as null, so every item comes back in its slot.
     */
    public static String serializeInventoryToBase64(ItemStack[] items) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(output)) {
            dataOutput.writeInt(items.length);
            for (ItemStack item : items) {
                dataOutput.writeObject(item);
            }
            dataOutput.flush();
            return Base64.getEncoder().encodeToString(output.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to save the items", e);
        }
    }

    public static ItemStack[] deserializeInventoryFromBase64(String data) {
        try (BukkitObjectInputStream dataInput = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            ItemStack[] items = new ItemStack[dataInput.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) dataInput.readObject();
            }
            return items;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to read the stored items", e);
        }
    }
}
