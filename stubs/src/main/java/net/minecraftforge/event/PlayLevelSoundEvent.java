// Stand-in for Forge's PlayLevelSoundEvent: a sound played in a level, at an entity or not.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final String name;
    private final Entity entity;

    public PlayLevelSoundEvent(Level level, String name, Entity entity) {
        this.level = level;
        this.name = name;
        this.entity = entity;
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
}
