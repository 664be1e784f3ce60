/*
 * Adapts a Bukkit BossBar to the plugin's BossBarWrapper interface by forwarding each call to the
 * wrapped bar, and returns the factory it was built with. Colour and style cross between the
 * plugin's enums and Bukkit's by constant name, so each pair of enums must share constant names or
 * the conversion throws.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_20_R4.wrappers;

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
        return this.bossbar.getTitle();
    }

    @Override
    public void setTitle(String title) {
        this.bossbar.setTitle(title);
    }

    @Override
    public BarColorWrapper getColor() {
        // The Bukkit constant's name is looked up in BarColorWrapper, so a Bukkit colour named
        // PINK becomes the wrapper constant PINK; a name with no match throws
        // IllegalArgumentException.
        return BarColorWrapper.valueOf(this.bossbar.getColor().name());
    }

    @Override
    public void setColor(BarColorWrapper color) {
        // Same name-based mapping in the other direction, with the same failure on a name Bukkit
        // lacks.
        this.bossbar.setColor(BarColor.valueOf(color.name()));
    }

    @Override
    public BarStyleWrapper getStyle() {
        // Style uses the name-based mapping too, so it fails the same way on a mismatched name.
        return BarStyleWrapper.valueOf(this.bossbar.getStyle().name());
    }

    @Override
    public void setStyle(BarStyleWrapper style) {
        this.bossbar.setStyle(BarStyle.valueOf(style.name()));
    }

    @Override
    public void setProgress(double progress) {
        // The value is passed on unclamped; Bukkit's BossBar accepts progress only from 0.0 to
        // 1.0.
        this.bossbar.setProgress(progress);
    }

    @Override
    public double getProgress() {
        return this.bossbar.getProgress();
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
