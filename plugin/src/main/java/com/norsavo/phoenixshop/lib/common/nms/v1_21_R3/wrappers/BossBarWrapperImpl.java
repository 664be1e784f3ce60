/*
 * Adapts a Bukkit BossBar to the plugin's BossBarWrapper interface by forwarding each call to the
 * wrapped bar. Color and style are converted between the wrapper enums and Bukkit's enums by
 * constant name. The factory given at construction is only stored and handed back. The wrapper
 * keeps a reference to the bar rather than a copy, so changes made through it are seen by any
 * other holder of the same BossBar.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R3.wrappers;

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
        // The conversion works only while both enums use the same constant names; valueOf throws
        // IllegalArgumentException for a Bukkit color with no same-named wrapper constant, and the
        // same holds for the reverse direction and for style.
        return BarColorWrapper.valueOf(bossbar.getColor().name());
    }

    @Override
    public void setColor(BarColorWrapper color) {
        bossbar.setColor(BarColor.valueOf(color.name()));
    }

    @Override
    public BarStyleWrapper getStyle() {
        return BarStyleWrapper.valueOf(bossbar.getStyle().name());
    }

    @Override
    public void setStyle(BarStyleWrapper style) {
        bossbar.setStyle(BarStyle.valueOf(style.name()));
    }

    /**
     * The value is passed through unchanged, so Bukkit's own range check of 0.0 to 1.0 applies.
     */
    @Override
    public void setProgress(double progress) {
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
