// Stand-in for Epic Fight's animation events: an animation begins on a player.
package yesman.epicfight.world.entity.eventlistener;

import yesman.epicfight.api.animation.StaticAnimation;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class AnimationBeginEvent extends PlayerEvent {
    private final StaticAnimation animation;

    public AnimationBeginEvent(PlayerPatch playerPatch, StaticAnimation animation) {
        super(playerPatch);
        this.animation = animation;
    }

    public StaticAnimation getAnimation() {
        return animation;
    }
}
