// Stand-in for Epic Fight's AnimationPlayer: the animation a layer is playing, or null.
package yesman.epicfight.api.animation;

public class AnimationPlayer {
    private StaticAnimation animation;

    public StaticAnimation getAnimation() {
        return animation;
    }

    void setAnimation(StaticAnimation animation) {
        this.animation = animation;
    }
}
