/*
 * Composite packet that holds other packets, sends them in list order and can be iterated. Adding
 * and sending lock on the list itself, so an add from another thread waits until a send in
 * progress has finished.
 */
package com.norsavo.phoenixshop.lib.common.nms.interfaces.packets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;

import org.bukkit.entity.Player;

@Getter
public class FakePacketsBundle implements Iterable<FakePacket>, FakePacket {
    private final List<FakePacket> packets;

    public FakePacketsBundle() {
        this.packets = new ArrayList<>();
    }

    public FakePacketsBundle(List<FakePacket> packets) {
        // Keeps the caller's list, not a copy, so changes made to that list outside the bundle
        // appear in it.
        this.packets = packets;
    }
    public FakePacketsBundle(FakePacket... packets) {
        this.packets = new ArrayList<>(Arrays.asList(packets));
    }

    public void addPacket(FakePacket packet) {
        synchronized (packets) {
            this.packets.add(packet);
        }
    }
    public void addPackets(FakePacket... packets) {
        synchronized (this.packets) {
            this.packets.addAll(Arrays.asList(packets));
        }
    }

    @Override
    public void sendPacket(Player player) {
        synchronized (packets) {
            // Each element's own sendPacket is called, so a nested bundle sends its contents
            // recursively while the lock is still held.
            for (FakePacket packet : this.packets) {
                packet.sendPacket(player);
            }
        }
    }

    @Override
    public Iterator<FakePacket> iterator() {
        return this.packets.iterator();
    }
}
