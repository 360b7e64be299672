// Stand-in for Minecraft's Entity: the members the mod calls by their SRG names, plus setters the
// host uses to move it.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    /**
     * tickCount: the number of ticks this entity has lived.
     */
    public int f_19797_;
    private final Level level;
    private final UUID uuid;
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private boolean passenger;

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    /**
     * level()
     */
    public Level m_9236_() {
        return level;
    }

    /**
     * getUUID()
     */
    public UUID m_20148_() {
        return uuid;
    }

    /**
     * position()
     */
    public Vec3 m_20182_() {
        return position;
    }

    /**
     * isPassenger()
     */
    public boolean m_20159_() {
        return passenger;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPassenger(boolean passenger) {
        this.passenger = passenger;
    }
}
