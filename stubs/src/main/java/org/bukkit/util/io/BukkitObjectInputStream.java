// Stand-in for the Bukkit API (org.bukkit.util.io.BukkitObjectInputStream): Java deserialization that rebuilds ConfigurationSerializable objects from their maps.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class BukkitObjectInputStream extends ObjectInputStream {

    protected BukkitObjectInputStream() throws IOException, SecurityException {
        super();
        super.enableResolveObject(true);
    }

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        super.enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper) {
            try {
                obj = ConfigurationSerialization.deserializeObject(((Wrapper<?>) obj).map);
                if (obj == null) {
                    throw new IllegalArgumentException("Unknown serialized type");
                }
            } catch (IllegalArgumentException e) {
                throw new IOException("Failed to deserialize object", e);
            }
        }
        return super.resolveObject(obj);
    }
}
