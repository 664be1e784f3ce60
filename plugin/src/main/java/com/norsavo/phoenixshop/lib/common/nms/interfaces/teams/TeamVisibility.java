package com.norsavo.phoenixshop.lib.common.nms.interfaces.teams;

/**
 * Who sees the name tags of a team's members. The constants carry the server's own names, because
 * the adapters convert by name.
 */
public enum TeamVisibility {
    ALWAYS,
    NEVER,
    HIDE_FOR_OTHER_TEAMS,
    HIDE_FOR_OWN_TEAM
}
