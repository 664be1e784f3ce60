// Stand-in for the server's player profiles (CraftBukkit's CraftPlayerProfile): id, name and skin URL, without any session server.
package org.bukkit.craftbukkit.v1_21_R7.profile;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.serialization.SerializableAs;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

@SerializableAs("PlayerProfile")
public class CraftPlayerProfile implements PlayerProfile {

    private final UUID uniqueId;
    private final String name;
    private URL skin;
    private URL cape;

    public CraftPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        }
        this.uniqueId = uniqueId;
        this.name = name;
    }

    /** The profile of a server-side game profile (authlib): its skin is read from its "textures" property. */
    public CraftPlayerProfile(GameProfile profile) {
        this(profile.getId(), profile.getName());
        for (Property textures : profile.getProperties().get("textures")) {
            try {
                JsonObject json = JsonParser.parseString(new String(Base64.getDecoder().decode(textures.getValue()), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                skin = new URL(json.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString());
            } catch (RuntimeException | MalformedURLException ignored) {
                // not a skin texture: no skin
            }
        }
    }

    /** This profile as a server-side game profile (authlib), its skin in a "textures" property. */
    public GameProfile buildGameProfile() {
        Multimap<String, Property> properties = LinkedHashMultimap.create();
        if (skin != null) {
            String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + skin + "\"}}}";
            properties.put("textures", new Property("textures", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        }
        return new GameProfile(uniqueId, name, new PropertyMap(properties));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return new PlayerTextures() {
            @Override
            public boolean isEmpty() {
                return skin == null && cape == null;
            }

            @Override
            public void clear() {
                skin = null;
                cape = null;
            }

            @Override
            public URL getSkin() {
                return skin;
            }

            @Override
            public void setSkin(URL skinUrl) {
                skin = skinUrl;
            }

            @Override
            public URL getCape() {
                return cape;
            }

            @Override
            public void setCape(URL capeUrl) {
                cape = capeUrl;
            }
        };
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        this.skin = textures == null ? null : textures.getSkin();
        this.cape = textures == null ? null : textures.getCape();
    }

    @Override
    public boolean isComplete() {
        return uniqueId != null && name != null && !name.isEmpty();
    }

    /** No session server here: the profile is returned as it is. */
    @Override
    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.completedFuture(clone());
    }

    @Override
    public CraftPlayerProfile clone() {
        CraftPlayerProfile copy = new CraftPlayerProfile(uniqueId, name);
        copy.skin = skin;
        copy.cape = cape;
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (uniqueId != null) {
            map.put("uniqueId", uniqueId.toString());
        }
        if (name != null) {
            map.put("name", name);
        }
        if (skin != null) {
            map.put("skin", skin.toString());
        }
        return map;
    }

    public static CraftPlayerProfile deserialize(Map<String, Object> map) {
        CraftPlayerProfile profile = new CraftPlayerProfile(map.get("uniqueId") == null ? null : UUID.fromString(map.get("uniqueId").toString()),
                (String) map.get("name"));
        if (map.get("skin") != null) {
            try {
                profile.skin = new URL(map.get("skin").toString());
            } catch (MalformedURLException ignored) {
                // not a URL: no skin
            }
        }
        return profile;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CraftPlayerProfile)) {
            return false;
        }
        CraftPlayerProfile other = (CraftPlayerProfile) obj;
        return Objects.equals(uniqueId, other.uniqueId) && Objects.equals(name, other.name)
                && Objects.equals(String.valueOf(skin), String.valueOf(other.skin));
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, name);
    }
}
