/*
 * Drives the mod through its loaded classes with the events the world posts: joining, ticks,
 * casts, animations, hits, sounds, moves and stamina changes. Every test starts from start(),
 * which loads the mod with an empty settings file and puts one joined player in a new level. The
 * loader, level, player and patch fields are what each test then acts on. Timings count level
 * ticks. Each tick raises game time before posting the player's START and END tick events, and
 * raises tickCount after them.
 */
package com.lorrilor.efnyamatopatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import yesman.epicfight.api.animation.StaticAnimation;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.entity.eventlistener.PlayerEventListener.EventType;

/**
 * The jobs that both builds of the mod share, each through the mod as the loader starts it from
 * the module's target/classes and the world drives it. Each build's test class extends this one.
 */
abstract class YamatoJobsTest {
    static final Item YAMATO = ForgeRegistries.ITEMS.register("efn:yamato", new Item());
    static final Skill ROLL = new Skill("epicfight:roll");
    static final Skill YAMATO_ART = new Skill("efn:yamato_dmc4_in_sheath");
    static final StaticAnimation JUDGEMENT_CUT = new StaticAnimation("efn:judgementcut_normal");

    /**
     * JUnit gives each test a fresh folder, so a settings file never carries over from one test to
     * the next.
     */
    @TempDir
    Path configFolder;
    ModLoader loader;
    ServerLevel level;
    ServerPlayer player;
    PlayerPatch patch;

    @BeforeEach
    void start() throws Exception {
        load("");
        player = new ServerPlayer(level, "Steve");
        level.join(player);
        patch = EpicFightCapabilities.getPlayerPatchAsOptional(player).orElseThrow();
        level.tick();
    }

    /**
     * A second call, as the settings tests make, builds a new loader and a new level on its bus.
     * The player from start() stays in the earlier level.
     */
    void load(String settings) throws Exception {
        Files.writeString(configFolder.resolve("efnyamatopatch-common.toml"), settings);
        loader = new ModLoader();
        loader.load(Path.of("target/classes"), getClass().getClassLoader(), configFolder);
        level = new ServerLevel(loader.gameBus());
    }

    @Test
    void listenerIsAttachedOnEachPlayerEventAndEveryFortiethTickWithoutDoubling() {
        assertAttached(patch);
        List<Event> events = List.of(new EntityJoinLevelEvent(player), new PlayerEvent.PlayerLoggedInEvent(player),
                new PlayerEvent.PlayerRespawnEvent(player), new PlayerEvent.Clone(player));
        for (Event event : events) {
            PlayerPatch fresh = EpicFightCapabilities.attach(player);
            // Each event is posted twice to a newly attached patch, and one listener per type must
            // still result.
            loader.gameBus().post(event);
            loader.gameBus().post(event);
            assertAttached(fresh);
        }

        PlayerPatch fresh = EpicFightCapabilities.attach(player);
        // After start() the tickCount is 1, so the events of these 39 ticks see 1 to 39 and attach
        // nothing. The next tick's events see 40.
        level.tick(39);
        assertTrue(fresh.getEventListener().getListenerIds(EventType.SKILL_CAST_EVENT).isEmpty());
        level.tick();
        assertAttached(fresh);
    }

    private static void assertAttached(PlayerPatch patch) {
        for (EventType type : EventType.values()) {
            assertEquals(1, patch.getEventListener().getListenerIds(type).size(), type.name());
        }
        // The consume listener is known by one fixed UUID.
        assertEquals(Set.of(UUID.fromString("7f0f6cf4-2cc8-4f66-90dd-074af8f5f108")),
                patch.getEventListener().getListenerIds(EventType.SKILL_CONSUME_EVENT));
    }

    @Test
    void judgementCutTriggerDrainsAllStamina() {
        // Casting the judgement cut id itself, here with the cooldown resource, empties stamina
        // and makes regeneration wait 60 ticks.
        patch.castSkill(new Skill("efn:judgementcut_normal"), Skill.Resource.COOLDOWN, 1.0F);
        assertEquals(0.0F, patch.getStamina());
        assertEquals(60, patch.getStaminaRegenAwaitTicks());

        level.tick();
        patch.setStamina(15.0F);
        patch.setStaminaRegenAwaitTicks(0);
        // Starting the animation drains at once, with no tick needed.
        patch.getAnimator().playAnimation(JUDGEMENT_CUT);
        assertEquals(0.0F, patch.getStamina());
        assertEquals(60, patch.getStaminaRegenAwaitTicks());
    }

    @Test
    void judgementCutDrainsOnceThenItsEndStartsTheCooldown() {
        patch.getAnimator().playAnimation(JUDGEMENT_CUT);
        patch.setStamina(15.0F);
        level.tick();
        assertEquals(0.0F, patch.getStamina());
        patch.setStamina(15.0F);
        // The same animation still playing drains only once, so the refill to 15 stays.
        level.tick();
        assertEquals(15.0F, patch.getStamina());

        patch.getAnimator().playAnimation(null);
        // This tick sees the animation end and starts the 600-tick cooldown. The animation played
        // just after drains again and shows 30s.
        level.tick();
        patch.getAnimator().playAnimation(JUDGEMENT_CUT);
        patch.setStamina(15.0F);
        level.tick();
        assertEquals(0.0F, patch.getStamina());
        assertEquals(List.of("Yamato judgementcut cooldown: 30s remaining"), actionBar());
        // Cooldown messages come 20 ticks apart: the 19 ticks add none, and the 20th shows 29s.
        level.tick(19);
        assertEquals(1, actionBar().size());
        level.tick();
        assertEquals("Yamato judgementcut cooldown: 29s remaining", actionBar().get(1));

        patch.getAnimator().playAnimation(null);
        // These ticks bring the count to 600 after the cooldown began, with the animation stopped
        // and no message added. Played again, the animation drains on its first tick only, which
        // is why stamina is refilled after that tick, and no cooldown message follows.
        level.tick(579);
        patch.getAnimator().playAnimation(JUDGEMENT_CUT);
        level.tick();
        patch.setStamina(15.0F);
        level.tick();
        assertEquals(15.0F, patch.getStamina());
        assertEquals(2, actionBar().size());
    }

    List<String> actionBar() {
        return player.getActionBarMessages().stream().map(message -> message.getString()).toList();
    }

    /**
     * Plays the judgement cut for a tick; its end, on the next tick, starts the 600-tick cooldown.
     */
    void startCooldown() {
        patch.getAnimator().playAnimation(JUDGEMENT_CUT);
        level.tick();
        patch.getAnimator().playAnimation(null);
        level.tick();
    }

    @Test
    void yamatoArtCastIsCanceledDuringTheCooldown() {
        assertNotNull(patch.castSkill(YAMATO_ART, Skill.Resource.STAMINA, 3.0F));
        startCooldown();
        assertNull(patch.castSkill(YAMATO_ART, Skill.Resource.STAMINA, 3.0F));
        assertNotNull(patch.castSkill(ROLL, Skill.Resource.STAMINA, 3.0F));
    }

    @Test
    void hitIsCanceledOnlyOnCooldownInsideTheAnimation() {
        patch.getAnimator().playAnimation(JUDGEMENT_CUT);
        level.tick();
        // On the first play no cooldown runs yet, so the player's own hit keeps its 5.
        assertEquals(5.0F, level.hurt(new DamageSource(player, player), 5.0F).getAmount());
        patch.getAnimator().playAnimation(null);
        level.tick();
        // Outside the animation, a hit during the cooldown is not canceled.
        assertFalse(level.hurt(new DamageSource(player, player), 5.0F).isCanceled());

        patch.getAnimator().playAnimation(JUDGEMENT_CUT);
        level.tick();
        // During the cooldown and inside the animation, a hit dealt directly by another entity is
        // canceled and its amount set to 0.
        var hit = level.hurt(new DamageSource(new Entity(level, UUID.randomUUID()), player), 5.0F);
        assertTrue(hit.isCanceled());
        assertEquals(0.0F, hit.getAmount());
    }

    void holdYamato() {
        player.setOffhandItem(new ItemStack(YAMATO));
        // A Yamato in the offhand alone counts as held. One tick follows before each caller sets
        // stamina.
        level.tick();
    }

    @Test
    void stepSoundDrainsThePlayerWhoSteppedAtMostOnceInTwoTicks() {
        ServerPlayer other = new ServerPlayer(level, "Alex");
        // The other player is 10 blocks away and also holds a Yamato, yet only the sound's own
        // player is drained; the other keeps its starting stamina.
        other.setPos(10.0D, 0.0D, 0.0D);
        other.setMainHandItem(new ItemStack(YAMATO));
        level.join(other);
        holdYamato();
        patch.setStamina(30.0F);
        level.playSound("efn:yamato_step", player);
        // The step sound drains 10, from 30 to 20. Two ticks later a second sound drains nothing.
        assertEquals(20.0F, patch.getStamina());
        level.tick(2);
        level.playSound("efn:yamato_step", player);
        assertEquals(20.0F, patch.getStamina());
        level.tick(3);
        // After three more ticks, a sound played at the player's position drains that player 10
        // more. The stone step sound drains nothing.
        level.playSound("minecraft:block.stone.step", player.m_20182_());
        level.playSound("efn:yamato_step", player.m_20182_());
        assertEquals(10.0F, patch.getStamina());
        assertEquals(15.0F, EpicFightCapabilities.getPlayerPatchAsOptional(other).orElseThrow().getStamina());
    }

    @Test
    void newStepAnimationDrainsSevenWithCooldownAndTen() {
        holdYamato();
        patch.setStamina(30.0F);
        level.tick();
        patch.getAnimator().playAnimation(new StaticAnimation("efn:yamato_step"));
        // Each step animation drains 10, plus 7 when its own cooldown allows. So 30 to 13 takes
        // 17, the ex step right after takes only 10, and after the ticks that follow the ex step
        // takes 17 again.
        level.tick();
        assertEquals(13.0F, patch.getStamina());
        patch.getAnimator().playAnimation(new StaticAnimation("efn:ex_yamato_step"));
        level.tick();
        assertEquals(3.0F, patch.getStamina());

        patch.getAnimator().playAnimation(null);
        level.tick();
        patch.setStamina(30.0F);
        level.tick();
        patch.getAnimator().playAnimation(new StaticAnimation("efn:ex_yamato_step"));
        level.tick();
        assertEquals(13.0F, patch.getStamina());
    }

    @Test
    void fastMoveDrainsWithCooldownButNotAsPassenger() {
        holdYamato();
        player.setPos(1.05D, 0.0D, 0.0D);
        level.tick();
        // A move of 1.05 in one tick with a Yamato leaves 7.5. The next move, 1.95 a tick later,
        // drains nothing.
        assertEquals(7.5F, patch.getStamina());
        patch.setStamina(15.0F);
        player.setPos(3.0D, 0.0D, 0.0D);
        level.tick();
        assertEquals(15.0F, patch.getStamina());

        level.tick(5);
        player.setPassenger(true);
        player.setPos(6.0D, 0.0D, 0.0D);
        level.tick();
        assertEquals(15.0F, patch.getStamina());
    }

    @Test
    void staminaDropWithYamatoDrainsMore() {
        holdYamato();
        // Lowering stamina to 13 with a Yamato held drains further, to 5.
        patch.setStamina(13.0F);
        level.tick();
        assertEquals(5.0F, patch.getStamina());
    }

    @Test
    void stepDrainCooldownIsInclusiveAndJudgementCooldownEndsAtItsTick() {
        holdYamato();
        patch.setStamina(14.0F);
        level.tick();
        // The drop set before this tick drains to 8.5. A drop of 1 three ticks after that drain is
        // ignored; one four ticks after drains 5.5, taking 18 to 12.5.
        assertEquals(8.5F, patch.getStamina());
        patch.setStamina(20.0F);
        level.tick(2);
        patch.setStamina(19.0F);
        level.tick();
        assertEquals(19.0F, patch.getStamina());
        patch.setStamina(18.0F);
        level.tick();
        assertEquals(12.5F, patch.getStamina());

        startCooldown();
        // After 599 ticks the art is still blocked; the 600th tick ends the cooldown.
        level.tick(599);
        assertNull(patch.castSkill(YAMATO_ART, Skill.Resource.STAMINA, 3.0F));
        level.tick();
        assertNotNull(patch.castSkill(YAMATO_ART, Skill.Resource.STAMINA, 3.0F));
    }

    @Test
    void staminaDropsCountFromTwoHundredthsToTwentyAndDrainAtMostTwelve() {
        holdYamato();
        // From twice a float down to it is exactly that float; a fall of over 20 first counts no drop.
        float[][] dropsAndRests = {{0.019F, 0.019F}, {0.02F, 0.0F}, {20.01F, 20.01F}, {20.0F, 8.0F}};
        for (float[] dropAndRest : dropsAndRests) {
            patch.setStamina(100.0F);
            level.tick();
            // For 20.0 the stamina goes 100, 40, 20. The fall of 60 counts nothing, and the fall
            // of 20 drains 12, leaving 8.
            patch.setStamina(dropAndRest[0] * 2.0F);
            level.tick(4);
            patch.setStamina(dropAndRest[0]);
            level.tick();
            assertEquals(dropAndRest[1], patch.getStamina(), "drop " + dropAndRest[0]);
        }
    }
}
