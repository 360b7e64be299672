// Stand-in for Epic Fight's SkillCastEvent: a skill about to be cast, which a listener may cancel.
package yesman.epicfight.world.entity.eventlistener;

import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class SkillCastEvent extends PlayerEvent {
    private final Skill skill;
    private boolean canceled;

    public SkillCastEvent(PlayerPatch playerPatch, Skill skill) {
        super(playerPatch);
        this.skill = skill;
    }

    public Skill getSkill() {
        return skill;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
