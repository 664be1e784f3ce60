/*
 * Converts XSeries materials to and from their configuration string form. Reading accepts only a
 * string and resolves it with XMaterial.matchXMaterial, reporting a wrong type or unknown name as
 * a WarningException. Writing depends on the server version: from 1.13 on it stores the XMaterial
 * name, and on older servers it stores the resolved Bukkit material, adding the data value only
 * when it is non-zero.
 */
package com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.defaults;

import com.norsavo.phoenixshop.lib.common.utils.configuration.adapter.ConfigAdapter;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.ErrorException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.exceptions.WarningException;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationReader;
import com.norsavo.phoenixshop.lib.common.utils.configuration.handlers.ConfigurationWriter;
import com.cryptomorin.xseries.XMaterial;

import java.lang.reflect.Type;

public class XMaterialAdapter extends ConfigAdapter<XMaterial, String> {

    @Override
    public XMaterial deserialize(ConfigurationReader reader, Type type, Object object) throws ErrorException, WarningException {
        if (!(object instanceof String))
            throw new WarningException("Expected \"String\", founded \"" + object.getClass().getSimpleName() + "\"");
        // An unmatched name is reported as a warning, just like a value of the wrong type.
        return XMaterial.matchXMaterial(object.toString()).orElseThrow(()
                -> new WarningException("Unknown material \"" + object.toString() + "\""));
    }

    @Override
    public String serialize(ConfigurationWriter writer, XMaterial material) throws ErrorException {
        // On 1.13 or newer there are no data values, so the enum name alone is enough to identify
        // the material.
        if (XMaterial.supports(1, 13))
            return material.name();
        // Legacy versions: append the data value when present, e.g. GLASS:1
        if (material.getData() == 0)
            return writer.simplifyObject(material.parseMaterial()).toString();
        return material.parseMaterial() + ":" + material.getData();
    }
}
