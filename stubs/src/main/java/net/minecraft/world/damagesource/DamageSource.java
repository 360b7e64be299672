// Stand-in for Minecraft's DamageSource: what dealt a hit directly and who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Entity directEntity, Entity causingEntity) {
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /**
     * getDirectEntity()
     */
    public Entity m_7640_() {
        return directEntity;
    }

    /**
     * getEntity(): the entity that caused the damage.
     */
    public Entity m_7639_() {
        return causingEntity;
    }
}
