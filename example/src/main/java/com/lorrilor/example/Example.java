/*
 * Runs one build of the mod outside a test. main loads the named jar with settings from config and
 * lets a player holding a Yamato join. play then walks through a cast, the judgement cut and its
 * cooldown, a hit, a step sound and a fast move. After each step, report prints stamina, the
 * newest action-bar message and the held item's remaining cooldown.
 */
package com.lorrilor.example;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import yesman.epicfight.api.animation.StaticAnimation;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;
import yesman.epicfight.world.entity.eventlistener.SkillConsumeEvent;

/**
 * Starts one build of the mod as the game would: loads the mod jar named on the command line, with
 * its settings from config/ in the working directory, lets a player holding a Yamato join, and
 * plays the steps that the stamina rules react to, printing what each gave.
 */
public final class Example {
    private final ServerPlayer player;
    private final PlayerPatch patch;

    private Example(ServerPlayer player, PlayerPatch patch) {
        this.player = player;
        this.patch = patch;
    }

    public static void main(String[] args) throws Exception {
        // Anything but exactly one argument prints usage and exits with status 2.
        if (args.length != 1) {
            System.err.println("Usage: Example <mod jar>");
            System.exit(2);
        }
        Path jar = Path.of(args[0]);
        ModLoader loader = new ModLoader();
        // The jar's loader has this class's loader as parent, so the mod resolves the game and
        // Epic Fight types to the same classes the example uses.
        ClassLoader classLoader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Example.class.getClassLoader());
        loader.load(jar, classLoader, Path.of("config"));

        ServerLevel level = new ServerLevel(loader.gameBus());
        ServerPlayer player = new ServerPlayer(level, "Steve");
        // The Yamato is registered and put in the main hand before joining, so it is held from the
        // first tick.
        player.setMainHandItem(new ItemStack(ForgeRegistries.ITEMS.register("efn:yamato", new Item())));
        level.join(player);
        level.tick();
        // The patch already exists because join attached it.
        Example example = new Example(player, EpicFightCapabilities.getPlayerPatchAsOptional(player).orElseThrow());
        example.play(level);
    }

    private void play(ServerLevel level) {
        Skill art = new Skill("efn:yamato_dmc4_in_sheath");
        StaticAnimation judgementCut = new StaticAnimation("efn:judgementcut_normal");
        report("joined holding efn:yamato");

        // Before any cooldown the cast goes through.
        cast("cast efn:yamato_dmc4_in_sheath consuming 3", art);
        patch.getAnimator().playAnimation(judgementCut);
        level.tick(3);
        report("judgement cut animation for 3 ticks");
        // The animation end, seen on the next tick, starts the cooldown, and the tests expect the
        // next cast to come back canceled.
        patch.getAnimator().playAnimation(null);
        level.tick();
        report("judgement cut ends");

        cast("the same cast during the cooldown", art);
        patch.getAnimator().playAnimation(judgementCut);
        level.tick();
        report("judgement cut animation during the cooldown");

        // The hit comes while the animation plays during the cooldown, and its direct entity is
        // the player itself.
        LivingHurtEvent hit = level.hurt(new DamageSource(player, player), 5.0F);
        report("a hit of 5 by the player, hit canceled=" + hit.isCanceled() + " amount=" + hit.getAmount());
        patch.getAnimator().playAnimation(null);
        level.tick();

        // Stamina is refilled so that the step sound's drain shows.
        refill();
        level.playSound("efn:yamato_step", player);
        report("efn:yamato_step sound");

        // Six ticks keep the move clear of the step drain, since the tests see a second drain
        // within three ticks of one held back.
        level.tick(6);
        refill();
        level.tick();
        player.setPos(1.05D, 0.0D, 0.0D);
        level.tick();
        report("fast move of 1.05 in one tick");
    }

    private void cast(String step, Skill skill) {
        SkillConsumeEvent consume = patch.castSkill(skill, Skill.Resource.STAMINA, 3.0F);
        // A null event means the cast was canceled.
        report(step + ", cast canceled=" + (consume == null)
                + (consume == null ? "" : " consumed=" + consume.getAmount()));
    }

    /**
     * Stands for Epic Fight's stamina regeneration, so that each later drain shows.
     */
    private void refill() {
        patch.setStamina(PlayerPatch.STARTING_STAMINA);
        report("stamina back to " + PlayerPatch.STARTING_STAMINA);
    }

    private void report(String step) {
        List<Component> messages = player.getActionBarMessages();
        // The cooldown shown is that of whatever item is in the main hand, here the Yamato.
        System.out.printf("[EXAMPLE] %s%n    stamina=%s action bar=\"%s\" efn:yamato cooldown=%d ticks%n",
                step,
                patch.getStamina(),
                messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString(),
                player.m_36335_().getRemainingTicks(player.m_21205_().m_41720_()));
    }
}
