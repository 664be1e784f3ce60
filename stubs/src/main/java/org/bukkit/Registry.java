// Stand-in for the Bukkit API (org.bukkit.Registry): the keyed registries PhoenixShop and XSeries read.
package org.bukkit;

import java.util.Arrays;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.banner.PatternType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Material> MATERIAL = new SimpleRegistry<>(Arrays.asList(Material.values()));
    Registry<Sound> SOUNDS = new SimpleRegistry<>(Arrays.asList(Sound.values()));
    Registry<Particle> PARTICLE_TYPE = new SimpleRegistry<>(Arrays.asList(Particle.values()));
    Registry<EntityType> ENTITY_TYPE = new SimpleRegistry<>(Arrays.asList(EntityType.values()));
    Registry<Attribute> ATTRIBUTE = new SimpleRegistry<>(Arrays.asList(Attribute.values()));
    Registry<PatternType> BANNER_PATTERN = new SimpleRegistry<>(Arrays.asList(PatternType.values()));
    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(Arrays.asList(Enchantment.values()));
    Registry<PotionEffectType> EFFECT = new SimpleRegistry<>(Arrays.asList(PotionEffectType.values()));
    Registry<PotionType> POTION = new SimpleRegistry<>(Arrays.asList(PotionType.values()));
    Registry<MusicInstrument> INSTRUMENT = new SimpleRegistry<>(MusicInstrument.values());
    Registry<TrimMaterial> TRIM_MATERIAL = new SimpleRegistry<>(TrimMaterial.values());
    Registry<TrimPattern> TRIM_PATTERN = new SimpleRegistry<>(TrimPattern.values());

    T get(NamespacedKey key);

    default T getOrThrow(NamespacedKey key) {
        T value = get(key);
        if (value == null) {
            throw new IllegalArgumentException("No registry entry found for key " + key);
        }
        return value;
    }

    default T match(String input) {
        NamespacedKey key = NamespacedKey.fromString(input.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '_'));
        return key == null ? null : get(key);
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}
