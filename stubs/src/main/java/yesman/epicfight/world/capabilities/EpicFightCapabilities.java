// Stand-in for Epic Fight's EpicFightCapabilities: finds the Epic Fight patch of an entity.
package yesman.epicfight.world.capabilities;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public final class EpicFightCapabilities {
    private static final Map<Entity, PlayerPatch> PATCHES = Collections.synchronizedMap(new WeakHashMap<>());

    private EpicFightCapabilities() {
    }

    public static Optional<PlayerPatch> getPlayerPatchAsOptional(Entity entity) {
        return Optional.ofNullable(PATCHES.get(entity));
    }

    /**
     * The entity's patch when it is of the given type, else null.
     */
    public static <T> T getEntityPatch(Entity entity, Class<T> type) {
        PlayerPatch patch = PATCHES.get(entity);
        return type.isInstance(patch) ? type.cast(patch) : null;
    }

    /**
     * Gives the player a new patch, as Epic Fight does when a player entity is made.
     */
    public static PlayerPatch attach(Player player) {
        PlayerPatch patch = new PlayerPatch(player);
        PATCHES.put(player, patch);
        return patch;
    }
}
