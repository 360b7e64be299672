// Stand-in for Epic Fight's Animator: one base layer that plays one animation at a time.
package yesman.epicfight.api.animation;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.entity.eventlistener.AnimationBeginEvent;
import yesman.epicfight.world.entity.eventlistener.PlayerEventListener;

public class Animator {
    private final PlayerPatch patch;
    private final AnimationPlayer baseLayer = new AnimationPlayer();

    public Animator(PlayerPatch patch) {
        this.patch = patch;
    }

    /**
     * The player of the layer that the argument names. With the base layer alone, every argument,
     * null too, gives the base layer.
     */
    public AnimationPlayer getPlayerFor(Object layer) {
        return baseLayer;
    }

    /**
     * Starts the animation and tells the patch's listeners; null stops the one playing.
     */
    public void playAnimation(StaticAnimation animation) {
        baseLayer.setAnimation(animation);
        if (animation != null) {
            patch.getEventListener().triggerEvents(PlayerEventListener.EventType.ANIMATION_BEGIN_EVENT,
                    new AnimationBeginEvent(patch, animation));
        }
    }
}
