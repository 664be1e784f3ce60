package com.norsavo.phoenixshop.playershops;

import com.norsavo.phoenixshop.lib.common.utils.configuration.Configuration;
import com.norsavo.phoenixshop.lib.common.utils.configuration.annotations.ConfigField;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Persists every player shop and the muted players. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PlayerShopsFile extends Configuration {

    @ConfigField private List<PlayerShop> shops = new ArrayList<>();
    @ConfigField private List<String> muted = new ArrayList<>();

    @Override
    public Configuration clone() {
        // Copies the lists so the clone does not share them.
        return new PlayerShopsFile(new ArrayList<>(shops), new ArrayList<>(muted));
    }

}
