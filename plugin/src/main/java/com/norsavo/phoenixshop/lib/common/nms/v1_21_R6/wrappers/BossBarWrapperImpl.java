/*
 * Adapts a Bukkit BossBar to the plugin's BossBarWrapper interface by forwarding every call to the
 * wrapped bar, and returns the NMSFactory given at construction from getNMSFactory. Colour and
 * style cross between the wrapper enums and Bukkit's enums by constant name, so the two enum sets
 * must keep matching names.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R6.wrappers;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.BossBarWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;

import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class BossBarWrapperImpl implements BossBarWrapper {

    private final NMSFactory factory;
    private final BossBar bossbar;

    public BossBarWrapperImpl(NMSFactory factory, BossBar bossbar) {
        this.factory = factory;
        this.bossbar = bossbar;
    }

    @Override
    public NMSFactory getNMSFactory() {
        return this.factory;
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
        // Converts by constant name: Enum.valueOf throws IllegalArgumentException if
        // BarColorWrapper has no constant named like the bar's Bukkit colour.
        return BarColorWrapper.valueOf(bossbar.getColor().name());
    }

    @Override
    public void setColor(BarColorWrapper color) {
        // The reverse name mapping: a wrapper colour with no same-named Bukkit BarColor throws
        // IllegalArgumentException before the bar is changed.
        bossbar.setColor(BarColor.valueOf(color.name()));
    }

    @Override
    public BarStyleWrapper getStyle() {
        // Same name-based conversion as getColor, from Bukkit's BarStyle to BarStyleWrapper.
        return BarStyleWrapper.valueOf(bossbar.getStyle().name());
    }

    @Override
    public void setStyle(BarStyleWrapper style) {
        // A wrapper style without a same-named Bukkit BarStyle throws IllegalArgumentException and
        // leaves the bar unchanged.
        bossbar.setStyle(BarStyle.valueOf(style.name()));
    }

    @Override
    public void setProgress(double progress) {
        // The value is passed unchanged, so any range check is left to Bukkit.
        bossbar.setProgress(progress);
    }

    @Override
    public double getProgress() {
        return bossbar.getProgress();
    }

    @Override
    public void addPlayer(Player player) {
        bossbar.addPlayer(player);
    }

    @Override
    public void removePlayer(Player player) {
        bossbar.removePlayer(player);
    }

    @Override
    public void removeAll() {
        bossbar.removeAll();
    }

    @Override
    public List<Player> getPlayers() {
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
