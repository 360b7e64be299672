// Stand-in for Epic Fight's Skill: a skill known by its registry name, and the resources a cast
// may consume.
package yesman.epicfight.skill;

import net.minecraft.resources.ResourceLocation;

public class Skill {
    private final ResourceLocation registryName;

    public Skill(String id) {
        this.registryName = ResourceLocation.m_135820_(id);
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public enum Resource {
        COOLDOWN,
        STAMINA
    }
}
