// Stand-in for Forge's ForgeRegistries: the item registry, keys by item.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final Registry<Item> ITEMS = new Registry<>();

    private ForgeRegistries() {
    }

    public static final class Registry<V> {
        private final Map<V, ResourceLocation> keys = new ConcurrentHashMap<>();

        public V register(String id, V value) {
            keys.put(value, ResourceLocation.m_135820_(id));
            return value;
        }

        /**
         * The key the value was registered under, or null.
         */
        public ResourceLocation getKey(V value) {
            return value == null ? null : keys.get(value);
        }
    }
}
