/*
 * Adapts a Bukkit BossBar to the BossBarWrapper interface by forwarding each call straight to the
 * wrapped bar, so the wrapper keeps no bar state of its own. The factory is only stored and handed
 * back. Colors and styles cross between the wrapper enums and Bukkit's enums by constant name.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R1.wrappers;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.BossBarWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;

import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;

public class BossBarWrapperImpl implements BossBarWrapper {
    private final com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory factory;
    /**
     * Every getter reads this bar live, so changes made through other references to the same bar
     * show up here.
     */
    private final BossBar bossbar;

    public BossBarWrapperImpl(com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory factory, BossBar bossbar) {
        this.factory = factory;
        this.bossbar = bossbar;
    }

    @Override
    public com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory getNMSFactory() {
        return factory;
    }

    @Override
    public String getTitle() {
        return bossbar.getTitle();
    }

    @Override
    public void setTitle(String title) {
        bossbar.setTitle(title);
    }

    @Override
    public BarColorWrapper getColor() {
        // The Bukkit color is converted by its constant name, so a Bukkit color with no same-named
        // wrapper constant makes valueOf throw IllegalArgumentException.
        return BarColorWrapper.valueOf(bossbar.getColor().name());
    }

    @Override
    public void setColor(BarColorWrapper color) {
        // Same name-based mapping in reverse; a wrapper constant that Bukkit lacks throws instead
        // of picking a nearby color.
        bossbar.setColor(BarColor.valueOf(color.name()));
    }

    @Override
    public BarStyleWrapper getStyle() {
        // Styles use the same name matching as colors and fail the same way on an unknown name.
        return BarStyleWrapper.valueOf(bossbar.getStyle().name());
    }

    @Override
    public void setStyle(BarStyleWrapper style) {
        bossbar.setStyle(BarStyle.valueOf(style.name()));
    }

    @Override
    public void setProgress(double progress) {
        bossbar.setProgress(progress);
    }

    @Override
    public double getProgress() {
        return bossbar.getProgress();
    }

    @Override
    public void addPlayer(org.bukkit.entity.Player player) {
        bossbar.addPlayer(player);
    }

    @Override
    public void removePlayer(org.bukkit.entity.Player player) {
        bossbar.removePlayer(player);
    }

    @Override
    public void removeAll() {
        bossbar.removeAll();
    }

    @Override
    public List<org.bukkit.entity.Player> getPlayers() {
        return bossbar.getPlayers();
    }

    @Override
    public void setVisible(boolean visible) {
        bossbar.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return bossbar.isVisible();
    }
}
