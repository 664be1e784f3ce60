package com.norsavo.phoenixshop.lib.common.nms.interfaces.entity;

/**
 * Invisible entity which can be hit, this can be used for players to interact with other entities.
 */
public interface FakeInteractionEntity extends FakeEntity {
    /**
     * Width and height set the hitbox that players can hit or interact with.
     */
    float getInteractionWidth();
    FakeInteractionEntity setInteractionWidth(float width);
    float getInteractionHeight();
    FakeInteractionEntity setInteractionHeight(float height);
    boolean isResponsive();
    FakeInteractionEntity setResponsive(boolean responsive);
}
