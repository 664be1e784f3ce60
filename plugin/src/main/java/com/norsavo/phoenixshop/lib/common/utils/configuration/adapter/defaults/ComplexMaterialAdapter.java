/*
 * Parses material strings of the form NAME, NAME:number or NAME:texture into a ComplexMaterial,
 * and writes them back. The first colon segment is tried as a material; if that fails,
 * ComplexMaterial.match is tried on the whole text, and any remaining text that contains a colon
 * is kept as a hook material string on a BARRIER placeholder. A second segment that is not a
 * number becomes a player-head texture. Writing reverses this: a hook string is written first if
 * present, then the plain material when there is no valid texture, and otherwise
 * PLAYER_HEAD:texture.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.objects.ComplexMaterial;
import com.norsavo.phoenixshop.lib.common.utils.objects.Base64;
import com.norsavo.phoenixshop.lib.common.utils.utility.StringUtil;
import com.norsavo.phoenixshop.sdk.compat.Materials;

import java.lang.reflect.Type;
import java.util.Optional;

import org.bukkit.Material;

public class ComplexMaterialAdapter extends ConfigAdapter<ComplexMaterial, String> {


    @Override
    public ComplexMaterial deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        if (!(object instanceof String)) {
            throw new WarningException("Expected \"String\", founded \"" + object.getClass().getSimpleName() + "\"");
        }

        // stringObject keeps the original spaces for error messages and for ComplexMaterial.match;
        // rawObject replaces spaces with underscores before splitting, so "player head:abc" splits
        // into "player_head" and "abc".
        String stringObject = object.toString();
        String rawObject = object.toString().replace(" ", "_");
        String[] splitted = rawObject.split(":");

        // split drops trailing empty strings, so an input of ":" gives zero segments and reaches
        // this error.
        if (splitted.length == 0) {
            throw new ErrorException("Value missing");
        }

        // Only the first segment is looked up here; any data after the colon is handled further
        // down.
        Optional<Material> materialOpt = Materials.match(splitted[0]);

        if (!materialOpt.isPresent()) {
            // This fallback receives the unsplit text with its spaces still in it.
            ComplexMaterial matched = ComplexMaterial.match(stringObject);

            if (matched != null) {
                return matched;
            }

            // Any unknown text that contains a colon is kept verbatim as a hook material, and
            // serialize writes it back unchanged.
            if (splitted.length >= 2) {
                ComplexMaterial cm = new ComplexMaterial(Material.BARRIER, null);
                cm.setHookMaterial(rawObject);
                return cm; //It might be a hooked item
            }
            throw new WarningException("Unknown material \"" + stringObject + "\"");
        }

        Material material = materialOpt.get();

        // A bare name without a colon gives a material with no texture.
        if (splitted.length == 1) {
            return new ComplexMaterial(material, null);
        }

        String data = splitted[1];
        // Numeric data is resolved by matching the whole "NAME:number" string, so "WOOL:14" must
        // match as a single entry or a warning is raised.
        if (StringUtil.isInteger(data)) {
            Material materialWithData = Materials.match(splitted[0] + ":" + data).orElseThrow(() -> new WarningException("Unknown material \"" + stringObject + "\""));

            return new ComplexMaterial(materialWithData, null);
        }

        // Valid Base64 data is accepted only when the material name contains SKULL or HEAD.
        if (Base64.isValid(data)) {
            if (!splitted[0].contains("SKULL") && !splitted[0].contains("HEAD")) {
                throw new WarningException("Expected material \"Player Head\" when parsing data as \"Base 64\"");
            }
            return new ComplexMaterial(Material.PLAYER_HEAD, data);
        }

        // Data that is neither numeric nor valid Base64 is still stored as a player-head texture,
        // and the SKULL or HEAD name check is not applied.
        return new ComplexMaterial(Material.PLAYER_HEAD, data);
    }

    @Override
    public String serialize(ConfigurationWriter writer, ComplexMaterial materialCompound) throws ErrorException {
        // A hook material takes priority, so the BARRIER placeholder is never written for it.
        if (materialCompound.getHookMaterial() != null) {
            return materialCompound.getHookMaterial();
        }

        if (!materialCompound.isTextureValid()) {
            // Without a valid texture, the writer's own simplification of the Material supplies
            // the string.
            return writer.simplifyObject(materialCompound.getMaterial()).toString();
        }

        return Material.PLAYER_HEAD.name() + ":" + materialCompound.getTexture();
    }
}
