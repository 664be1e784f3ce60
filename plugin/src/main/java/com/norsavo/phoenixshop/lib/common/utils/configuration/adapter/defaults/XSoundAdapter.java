/*
 * Converts XSeries sounds to and from configuration strings. Reading requires a string, matches it
 * with XSound.matchXSound and reports an unknown name as a warning. Writing stores the name of the
 * Bukkit Sound that the XSound resolves to on the running server, rather than the XSound name
 * itself.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.cryptomorin.xseries.XSound;

import java.lang.reflect.Type;

import org.bukkit.Sound;

public class XSoundAdapter extends ConfigAdapter<XSound, String> {

    @Override
    public XSound deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        if (!(object instanceof String))
            throw new WarningException("Expected \"String\", founded \"" + object.getClass().getSimpleName() + "\"");
        return XSound.matchXSound(object.toString()).orElseThrow(()
                -> new WarningException("Unknown sound \"" + object.toString() + "\""));
    }

    @Override
    public String serialize(ConfigurationWriter writer, XSound sound) throws ErrorException {
        Sound parsedSound = sound.parseSound();
        // A null result means the sound has no counterpart on this server. This is raised as an
        // ErrorException, not as a warning.
        if (parsedSound == null)
            throw new ErrorException("Sound \"" + sound.name() + "\" not supported");
        return parsedSound.name();
    }
}
