/*
 * Adapts a Bukkit BossBar to the BossBarWrapper interface by forwarding each call to it. The bar's
 * title, color, style, progress, visibility and player list are held only in the wrapped Bukkit
 * object.
 */
package com.norsavo.phoenixshop.lib.common.nms.v1_21_R11.wrappers;

import com.norsavo.phoenixshop.lib.common.nms.interfaces.NMSFactory;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.BossBarWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarColorWrapper;
import com.norsavo.phoenixshop.lib.common.nms.interfaces.wrappers.enums.BarStyleWrapper;

import java.util.List;

import lombok.AllArgsConstructor;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/**
 * Lombok generates the constructor, taking the factory and the bar in field order.
 */
@AllArgsConstructor
public class BossBarWrapperImpl implements BossBarWrapper {

    /**
     * Only handed back by getNMSFactory; no method here uses it otherwise.
     */
    private final NMSFactory factory;
    private final BossBar bossbar;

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
        // Colors and styles cross between wrapper and Bukkit enums by constant name, so a constant
        // missing on the other side makes valueOf throw IllegalArgumentException.
        return BarColorWrapper.valueOf(this.bossbar.getColor().name());
    }

    @Override
    public void setColor(BarColorWrapper color) {
        this.bossbar.setColor(BarColor.valueOf(color.name()));
    }

    @Override
    public BarStyleWrapper getStyle() {
        return BarStyleWrapper.valueOf(this.bossbar.getStyle().name());
    }

    @Override
    public void setStyle(BarStyleWrapper style) {
        this.bossbar.setStyle(BarStyle.valueOf(style.name()));
    }

    /**
     * Passed through unchecked; Bukkit's BossBar.setProgress rejects values outside 0.0 to 1.0.
     */
    @Override
    public void setProgress(double progress) {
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
        // Returns whatever list Bukkit supplies; no copy is made here.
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
