package com.norsavo.phoenixshop.lib.common.nms.interfaces.teams;

/**
 * Whom a team's members push. The constants carry the server's own names, because the adapters
 * convert by name.
 */
public enum TeamCollision {
    ALWAYS,
    NEVER,
    PUSH_OTHER_TEAMS,
    PUSH_OWN_TEAM
}
