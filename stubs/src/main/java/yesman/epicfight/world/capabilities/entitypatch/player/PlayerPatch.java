// Stand-in for Epic Fight's PlayerPatch: a player's stamina, event listener and animator, and a
// skill cast run as Epic Fight runs it.
package yesman.epicfight.world.capabilities.entitypatch.player;

import net.minecraft.world.entity.player.Player;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.entity.eventlistener.PlayerEventListener;
import yesman.epicfight.world.entity.eventlistener.SkillCastEvent;
import yesman.epicfight.world.entity.eventlistener.SkillConsumeEvent;

public class PlayerPatch {
    public static final float STARTING_STAMINA = 15.0F;

    private final Player original;
    private final PlayerEventListener eventListener = new PlayerEventListener();
    private final Animator animator = new Animator(this);
    private float stamina = STARTING_STAMINA;
    private int staminaRegenAwaitTicks;

    public PlayerPatch(Player original) {
        this.original = original;
    }

    public Player getOriginal() {
        return original;
    }

    public float getStamina() {
        return stamina;
    }

    public void setStamina(float stamina) {
        this.stamina = stamina;
    }

    public int getStaminaRegenAwaitTicks() {
        return staminaRegenAwaitTicks;
    }

    public void setStaminaRegenAwaitTicks(int ticks) {
        this.staminaRegenAwaitTicks = ticks;
    }

    public PlayerEventListener getEventListener() {
        return eventListener;
    }

    public Animator getAnimator() {
        return animator;
    }

    /**
     * The cast event goes to the cast listeners; unless one cancels it, the consume event goes to
     * the consume listeners and then the consumed stamina is taken. Returns the consume event, or
     * null when the cast was canceled.
     */
    public SkillConsumeEvent castSkill(Skill skill, Skill.Resource resource, float amount) {
        SkillCastEvent cast = new SkillCastEvent(this, skill);
        eventListener.triggerEvents(PlayerEventListener.EventType.SKILL_CAST_EVENT, cast);
        if (cast.isCanceled()) {
            return null;
        }
        SkillConsumeEvent consume = new SkillConsumeEvent(this, skill, resource, amount);
        eventListener.triggerEvents(PlayerEventListener.EventType.SKILL_CONSUME_EVENT, consume);
        if (resource == Skill.Resource.STAMINA) {
            setStamina(Math.max(0.0F, stamina - consume.getAmount()));
        }
        return consume;
    }
}
