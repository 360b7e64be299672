// Stand-in for Forge's PlayLevelSoundEvent: a sound played in a level, at an entity or at a position.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;

public class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final String name;
    private final Entity entity;
    private final Vec3 position;

    public PlayLevelSoundEvent(Level level, String name, Entity entity, Vec3 position) {
        this.level = level;
        this.name = name;
        this.entity = entity;
        this.position = position;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * The sound's id, such as "efn:yamato_step".
     */
    public String getName() {
        return name;
    }

    /**
     * The entity the sound plays at, or null.
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * The position the sound plays at, or null when it plays at an entity.
     */
    public Vec3 getPosition() {
        return position;
    }
}
