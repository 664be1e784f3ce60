// Stand-in for MythicMobs' AbstractItemStack (io.lumine.mythic.api.adapters.AbstractItemStack).
package io.lumine.mythic.api.adapters;

/** An item stack apart from the server it is made for. */
public interface AbstractItemStack {
    int getAmount();

    AbstractItemStack amount(int amount);

    AbstractItemStack copy();
}
