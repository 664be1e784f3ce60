package com.norsavo.phoenixshop.sdk.platforms.server.internal;

public class ServerUtilities {

    /**
     * Probed once: Folia is the server that has regionised threading.
     */
    private static final boolean FOLIA = hasClass("io.papermc.paper.threadedregions.RegionizedServer");

    public static boolean isFoliaServer() {
        return FOLIA;
    }

    static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
