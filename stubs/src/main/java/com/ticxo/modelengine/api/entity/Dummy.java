// Stand-in for ModelEngine's Dummy (com.ticxo.modelengine.api.entity.Dummy): a model holder with no
// entity behind it, seen by the players near it or only by those it is forced on.
package com.ticxo.modelengine.api.entity;

import com.ticxo.modelengine.api.entity.data.DummyEntityData;
import com.ticxo.modelengine.api.nms.entity.wrapper.BodyRotationController;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;
import org.bukkit.entity.Player;

@Getter
@Setter
public class Dummy<T> extends BaseEntity<T> {
    private final DummyEntityData data = new DummyEntityData();
    private final BodyRotationController bodyRotationController = new BodyRotationController();
    private Location location;
    private float yHeadRot;
    private float xHeadRot;
    private boolean detectingPlayers = true;

    public void setForceViewing(Player player, boolean viewing) {
        if (viewing) data.getTracked().addForcedViewer(player.getUniqueId());
        else data.getTracked().removeForcedViewer(player.getUniqueId());
    }

    public void setForceHidden(Player player, boolean hidden) {
        if (hidden) data.getTracked().addForcedHidden(player.getUniqueId());
        else data.getTracked().removeForcedHidden(player.getUniqueId());
    }
}
