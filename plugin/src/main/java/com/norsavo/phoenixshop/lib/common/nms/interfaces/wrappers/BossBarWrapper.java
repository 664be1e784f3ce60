/*
 * Defines a boss bar abstraction: a title, color, style, progress value and visibility flag, plus
 * the players who see the bar. Colors and styles use the wrapper enums rather than server types.
 * Callers add, remove or clear viewers, and getPlayers lists the current ones.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBarWrapper {

    NMSFactory getNMSFactory();

    String getTitle();

    void setTitle(String title);

    BarColorWrapper getColor();

    void setColor(BarColorWrapper color);

    BarStyleWrapper getStyle();

    void setStyle(BarStyleWrapper style);

    void setProgress(double progress);

    double getProgress();

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();

    List<Player> getPlayers();

    void setVisible(boolean visible);

    boolean isVisible();
}
