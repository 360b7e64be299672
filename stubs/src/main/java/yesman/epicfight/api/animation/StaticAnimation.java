// Stand-in for Epic Fight's StaticAnimation: an animation known by its registry name.
package yesman.epicfight.api.animation;

import net.minecraft.resources.ResourceLocation;

public class StaticAnimation {
    private final ResourceLocation registryName;

    public StaticAnimation(String id) {
        this.registryName = ResourceLocation.m_135820_(id);
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    /**
     * The animation that actually plays; a plain animation is its own.
     */
    public StaticAnimation getRealAnimation() {
        return this;
    }

    @Override
    public String toString() {
        return registryName.toString();
    }
}
