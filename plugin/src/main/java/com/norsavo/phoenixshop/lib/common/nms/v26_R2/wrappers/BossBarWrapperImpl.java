/*
 * Adapts a Bukkit BossBar to the plugin's BossBarWrapper interface by passing every call to the
 * wrapped bar. Colour and style are converted between the wrapper enums and Bukkit's enums by
 * constant name, in both directions. The factory given at construction is only stored and handed
 * back.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R2.wrappers;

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
        // The conversion works only while both enums share constant names. Enum.valueOf throws
        // IllegalArgumentException for a Bukkit colour with no same-named wrapper constant, and
        // setColor fails the same way in the other direction.
        return BarColorWrapper.valueOf(bossbar.getColor().name());
    }

    @Override
    public void setColor(BarColorWrapper color) {
        bossbar.setColor(BarColor.valueOf(color.name()));
    }

    @Override
    public BarStyleWrapper getStyle() {
        // Style uses the same name-based conversion as colour, and it throws in the same way when
        // a constant has no counterpart.
        return BarStyleWrapper.valueOf(bossbar.getStyle().name());
    }

    @Override
    public void setStyle(BarStyleWrapper style) {
        bossbar.setStyle(BarStyle.valueOf(style.name()));
    }

    @Override
    public void setProgress(double progress) {
        // The value is passed on unchanged. Bukkit's setProgress rejects values outside 0.0 to
        // 1.0, so the caller must keep progress within that range.
        bossbar.setProgress(progress);
    }

    @Override
    public double getProgress() {
        return bossbar.getProgress();
    }

    @Override
    public void addPlayer(Player player) {
        this.bossbar.addPlayer(player);
    }

    @Override
    public void removePlayer(Player player) {
        this.bossbar.removePlayer(player);
    }

    @Override
    public void removeAll() {
        this.bossbar.removeAll();
    }

    @Override
    public List<Player> getPlayers() {
        return this.bossbar.getPlayers();
    }

    @Override
    public void setVisible(boolean visible) {
        this.bossbar.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return this.bossbar.isVisible();
    }
}
