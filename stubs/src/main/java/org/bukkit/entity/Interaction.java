// Stand-in for the Bukkit API (org.bukkit.entity.Interaction): only the members PhoenixShop calls.
package org.bukkit.entity;

public interface Interaction extends Entity {

    float getInteractionWidth();

    void setInteractionWidth(float width);

    float getInteractionHeight();

    void setInteractionHeight(float height);

    boolean isResponsive();

    void setResponsive(boolean response);
}
