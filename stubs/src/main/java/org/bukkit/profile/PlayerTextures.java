// Stand-in for the Bukkit API (org.bukkit.profile.PlayerTextures): the skin and cape URLs of a profile.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {

    boolean isEmpty();

    void clear();

    URL getSkin();

    void setSkin(URL skinUrl);

    URL getCape();

    void setCape(URL capeUrl);
}
