// Stand-in for Towny's permission types (com.palmergames.bukkit.towny.object.TownyPermission).
package com.palmergames.bukkit.towny.object;

public class TownyPermission {
    public enum ActionType {
        BUILD
    }
}
