/*
 * Adapts a Bukkit BossBar to the plugin's BossBarWrapper by forwarding each call to the wrapped
 * bar, which this object holds for its whole life. Colour and style are the only values converted,
 * and both are converted by matching enum constant names in each direction.
 */
package com.norsavo.phoenixshop.lib.common.nms.v26_R3.wrappers;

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
        // The conversion relies on both enums sharing constant names. A Bukkit colour with no
        // wrapper constant of the same name makes valueOf throw IllegalArgumentException.
        return BarColorWrapper.valueOf(bossbar.getColor().name());
    }

    @Override
    public void setColor(BarColorWrapper barColor) {
        // Same name matching in reverse. A wrapper colour that Bukkit's BarColor lacks throws
        // IllegalArgumentException before the bar is changed.
        bossbar.setColor(BarColor.valueOf(barColor.name()));
    }

    @Override
    public BarStyleWrapper getStyle() {
        // Style uses the same name matching as colour, so both style enums must keep identical
        // constant names.
        return BarStyleWrapper.valueOf(bossbar.getStyle().name());
    }

    @Override
    public void setStyle(BarStyleWrapper barStyle) {
        bossbar.setStyle(BarStyle.valueOf(barStyle.name()));
    }

    @Override
    public void setProgress(double progress) {
        // Bukkit's BossBar expects progress from 0.0 to 1.0 and rejects values outside that range.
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
