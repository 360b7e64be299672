/*
 * Checks the settings file and the Nightfall art's extra stamina cost through a full mod load.
 * Each settings test writes the TOML file, reloads the mod and reads the result back from
 * ModConfigValues. The cost test reads the event amounts and the player's stamina after consume
 * and cast events.
 */
package com.lorrilor.efnyamatopatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.entity.eventlistener.PlayerEventListener.EventType;
import yesman.epicfight.world.entity.eventlistener.SkillCastEvent;
import yesman.epicfight.world.entity.eventlistener.SkillConsumeEvent;

/**
 * The build of parts 001 and 003: the settings and the Nightfall art's extra cost here, the jobs
 * it shares with part 002's build in YamatoJobsTest.
 */
class EfnYamatoPatchTest extends YamatoJobsTest {
    private static final Skill NIGHTFALL_ART = new Skill("efn:yamato");

    @Test
    void settingsFileReachesModConfigValues() throws Exception {
        // In the text block the editable value holds a backslash and n, which TOML turns into a
        // line break. So commas, semicolons and line breaks all split it, and the list and the
        // split entries end up in one set.
        load("""
                nightfallArtsStaminaEnabled = false
                nightfallArtsExtraStaminaCost = 2.5
                nightfallArtsSkillIds = ["mod:*"]
                nightfallArtsSkillIdsEditable = "efn:a,efn:b;\\nefn:c"
                debugLogStaminaEvents = true
                """);
        assertFalse(ModConfigValues.nightfallArtsStaminaEnabled);
        assertEquals(2.5D, ModConfigValues.nightfallArtsExtraStaminaCost);
        assertEquals(Set.of("mod:*", "efn:a", "efn:b", "efn:c"), ModConfigValues.nightfallArtsSkillIds);
        assertTrue(ModConfigValues.debugLogStaminaEvents);
    }

    @Test
    void settingsSelectorsDropInvalidIdsMatchWildcardsAndFallBackToDefaults() throws Exception {
        // Entries are trimmed and lowercased, so " EFN:Up " becomes efn:up. Bad Id, * and :* are
        // absent from the result, mod:* given twice appears once, and the two default ids are
        // present.
        load("nightfallArtsSkillIds = [\"mod:*\", \"Bad Id\"]\nnightfallArtsSkillIdsEditable = \" EFN:Up ;*; :*,mod:*\"");
        assertEquals(Set.of("efn:yamato_dmc4_in_sheath", "efn:yamato", "efn:up", "mod:*"),
                ModConfigValues.nightfallArtsSkillIds);
        // mod:* matches any id in the mod namespace.
        assertTrue(ModConfigValues.isNightfallArtSkill("mod:any_art"));
        assertFalse(ModConfigValues.isNightfallArtSkill("other:any_art"));

        load("nightfallArtsSkillIds = []\nnightfallArtsSkillIdsEditable = \";\"");
        assertEquals(Set.of("efn:yamato_dmc4_in_sheath", "efn:yamato"), ModConfigValues.nightfallArtsSkillIds);
    }

    @Test
    void nightfallArtCostsBasePlusExtra() {
        // With default settings a Nightfall art's stamina consume of 3 rises to 9. Triggering the
        // event alone leaves stamina at 15, and the later cast takes the 9, leaving 6.
        SkillConsumeEvent consume = new SkillConsumeEvent(patch, NIGHTFALL_ART, Skill.Resource.STAMINA, 3.0F);
        patch.getEventListener().triggerEvents(EventType.SKILL_CONSUME_EVENT, consume);
        assertEquals(9.0F, consume.getAmount());
        assertEquals(15.0F, patch.getStamina());
        level.tick();
        patch.castSkill(NIGHTFALL_ART, Skill.Resource.STAMINA, 3.0F);
        assertEquals(6.0F, patch.getStamina());
        assertEquals(3.0F, patch.castSkill(ROLL, Skill.Resource.STAMINA, 3.0F).getAmount());

        level.tick();
        patch.setStamina(15.0F);
        // For another resource the amount stays 1 and the extra 6 comes off stamina directly.
        // Fired twice, it charges once: 15 to 9.
        SkillConsumeEvent otherResource = new SkillConsumeEvent(patch, NIGHTFALL_ART, Skill.Resource.COOLDOWN, 1.0F);
        patch.getEventListener().triggerEvents(EventType.SKILL_CONSUME_EVENT, otherResource);
        patch.getEventListener().triggerEvents(EventType.SKILL_CONSUME_EVENT, otherResource);
        assertEquals(9.0F, patch.getStamina());
        assertEquals(1.0F, otherResource.getAmount());

        level.tick();
        // A cast event on its own charges the extra 6 again, 9 to 3.
        patch.getEventListener().triggerEvents(EventType.SKILL_CAST_EVENT, new SkillCastEvent(patch, NIGHTFALL_ART));
        assertEquals(3.0F, patch.getStamina());
    }
}
