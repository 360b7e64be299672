/*
 * Takes extra Epic Fight stamina from players holding an item whose registry id contains "yamato"
 * when they step, reaching the stamina API only through reflection. Four triggers lead to a drain:
 * a played sound whose id contains "yamato_step", a change of the current animation to a
 * yamato_step key, a horizontal move of at least 1.05 in one tick, and a small stamina drop
 * between ticks. All of them end in drainEpicFightStamina. They share LAST_DRAIN_TICK, so one
 * drain holds off the cooldown-gated triggers for a few ticks. The reflective handles are looked
 * up once, on the first getPlayerPatch call.
 */
package com.lorrilor.efnyamatostepaddon;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "efnyamatopatch", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EFStaminaIntegrationsMod {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Used by the sound trigger and on each animation-key change, with no cooldown; stamina never
     * goes below zero.
     */
    private static final float EXTRA_STEP_DRAIN = 10.0F;
    /**
     * Gated by a 3-tick cooldown in tryDrainWithCooldown.
     */
    private static final float ANIMATION_STEP_DRAIN = 7.0F;
    /**
     * Gated by a 5-tick cooldown, longer than the other cooldown-gated triggers.
     */
    private static final float MOTION_STEP_DRAIN = 7.5F;
    /**
     * The sound trigger writes every matching event here, even one it skips. tryDrainWithCooldown
     * writes only after a drain succeeds.
     */
    private static final Map<UUID, Long> LAST_DRAIN_TICK = new ConcurrentHashMap<>();
    /**
     * Cleared whenever the animation is not a yamato step, so entering the same step key again
     * counts as a change.
     */
    private static final Map<UUID, String> LAST_ANIMATION_KEY = new ConcurrentHashMap<>();
    /**
     * Baseline for the drop trigger; re-read after this class drains, so its own drains are not
     * mistaken for new drops.
     */
    private static final Map<UUID, Float> LAST_STAMINA = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> LAST_POS = new ConcurrentHashMap<>();

    /**
     * Set before the first lookup, so a failed lookup is never retried and its warning is logged
     * once.
     */
    private static volatile boolean epicFightInitAttempted = false;
    private static volatile Method getPlayerPatchMethod;
    private static volatile Class<?> playerPatchClass;
    private static volatile Method getStaminaMethod;
    private static volatile Method setStaminaMethod;
    /**
     * Optional; stays null when the patch class lacks the method, and drains then skip that call.
     */
    private static volatile Method setStaminaRegenAwaitTicksMethod;

    @SubscribeEvent
    public static void onAnyEvent(Event event) {
        String eventClass = event.getClass().getName();
        if (!eventClass.contains("PlayLevelSoundEvent")) {
            return;
        }

        // Empty when no id can be resolved, which then fails the substring test.
        String soundId = resolveSoundId(event);
        if (!soundId.contains("yamato_step")) {
            return;
        }

        List<Player> targets = resolvePlayersForSoundEvent(event);
        for (Player player : targets) {
            if (player.m_9236_().m_5776_() || !isHoldingYamato(player)) {
                continue;
            }

            long now = player.m_9236_().m_46467_();
            // The tick is stored before the gap check, so a burst keeps extending the window:
            // sounds at ticks 100, 102 and 104 drain once, at 100.
            Long last = LAST_DRAIN_TICK.put(player.m_20148_(), now);
            if (last != null && now - last <= 2L) {
                continue; // Skip repeats within two ticks of the previous one.
            }

            // Goes straight to the drain and bypasses tryDrainWithCooldown.
            if (drainEpicFightStamina(player, EXTRA_STEP_DRAIN)) {
                LOGGER.info("[EFN_YAMATO_STEP_ADDON] Sound drain {} applied for sound '{}' player='{}'.",
                        EXTRA_STEP_DRAIN,
                        soundId,
                        player.m_36316_().getName());
            }
        }
    }

    private static List<Player> resolvePlayersForSoundEvent(Object event) {
        List<Player> result = new ArrayList<>();

        // A player entity on the event is the only target. Otherwise every player in a server
        // level is a target, or only the one nearest to the sound's position when it has one.
        // Otherwise the list is empty.
        Object entityObj = invokeObject(event, "getEntity");
        if (entityObj instanceof Player entityPlayer) {
            result.add(entityPlayer);
            return result;
        }

        Object levelObj = invokeObject(event, "getLevel");
        if (levelObj instanceof ServerLevel level) {
            for (Player levelPlayer : level.m_6907_()) {
                result.add(levelPlayer);
            }
            // A step sound at a position is played where its player stepped.
            if (invokeObject(event, "getPosition") instanceof Vec3 position && !result.isEmpty()) {
                Player nearest = Collections.min(result, Comparator.comparingDouble(p -> p.m_20182_().m_82557_(position)));
                // Removing by identity keeps exactly the player min chose, even when another
                // player is at the same distance.
                result.removeIf(p -> p != nearest);
            }
            return result;
        }

        return result;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase passes, so each player is handled once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;
        if (player.m_9236_().m_5776_()) {
            return;
        }

        // Null also when the bridge failed to initialize, which disables every per-tick trigger.
        Object patchObj = getPlayerPatch(player);
        if (patchObj == null) {
            return;
        }

        // Both fallbacks run before the animation check, so they still apply when no step
        // animation is playing.
        applyYamatoMotionBurstFallback(player);
        applyYamatoStaminaDropFallback(player, patchObj);

        String animationKey = resolveCurrentAnimationKey(patchObj);
        if (animationKey.isEmpty()) {
            LAST_ANIMATION_KEY.remove(player.m_20148_());
            return;
        }
        if (!animationKey.contains("yamato_step") && !animationKey.contains("ex_yamato_step")) {
            LAST_ANIMATION_KEY.remove(player.m_20148_());
            return;
        }

        UUID playerId = player.m_20148_();
        String lastKey = LAST_ANIMATION_KEY.put(playerId, animationKey);
        // A missing previous key counts as a change, so the first tick of a step animation
        // triggers the drains.
        boolean changed = !animationKey.equals(lastKey);

        if (changed && isHoldingYamato(player) && (animationKey.contains("step") || animationKey.contains("dodge"))) {
            // Refused if another trigger drained within the last 3 ticks.
            if (tryDrainWithCooldown(player, ANIMATION_STEP_DRAIN, 3L)) {
                LOGGER.info("[EFN_YAMATO_STEP_ADDON] Step animation drain {} applied animation='{}' player='{}'.",
                        ANIMATION_STEP_DRAIN,
                        animationKey,
                        player.m_36316_().getName());
            }
        }

        if (!changed) {
            return;
        }

        if (drainEpicFightStamina(player, EXTRA_STEP_DRAIN)) {
            // The baseline is re-read after the step drains, so next tick does not see them as a
            // new drop.
            rememberStamina(playerId, patchObj);
            LOGGER.info("[EFN_YAMATO_STEP_ADDON] Animation drain {} applied animation='{}' player='{}'.",
                    EXTRA_STEP_DRAIN,
                    animationKey,
                    player.m_36316_().getName());
        }
    }

    /**
     * Compares the position saved at the end of the previous tick. For example, a move from (0, 0)
     * to (0.8, 0.8) gives a horizontal delta of about 1.13, which is at least 1.05 and drains.
     */
    private static void applyYamatoMotionBurstFallback(Player player) {
        UUID id = player.m_20148_();
        Vec3 current = player.m_20182_();
        // Saved before the item check, so the delta always spans one tick, even on the first tick
        // the item is held.
        Vec3 previous = LAST_POS.put(id, current);
        if (previous == null) {
            return;
        }

        if (!isHoldingYamato(player) || player.m_20159_()) {
            return;
        }

        double dx = current.f_82479_ - previous.f_82479_;
        double dz = current.f_82481_ - previous.f_82481_;
        double horizontal = Math.sqrt((dx * dx) + (dz * dz));
        if (horizontal < 1.05D) {
            return;
        }

        if (tryDrainWithCooldown(player, MOTION_STEP_DRAIN, 5L)) {
            LOGGER.info("[EFN_YAMATO_STEP_ADDON] Motion drain {} applied (hDelta={}) player='{}'.",
                    MOTION_STEP_DRAIN,
                    horizontal,
                    player.m_36316_().getName());
        }
    }

    /**
     * Turns a small stamina drop since last tick into a larger drain. For example, a drop of 2
     * gives 2 × 2.5 + 3 = 8. Any drop of 3.6 or more reaches the cap of 12. Drops under 0.02 or
     * over 20 are ignored.
     */
    private static void applyYamatoStaminaDropFallback(Player player, Object patchObj) {
        Float currentObj = readStaminaFromPatch(patchObj);
        if (currentObj == null) {
            return;
        }

        float current = currentObj;
        UUID id = player.m_20148_();
        // The baseline is updated before the item check, so a drop is always measured over one
        // tick.
        Float previous = LAST_STAMINA.put(id, current);
        if (!isHoldingYamato(player) || previous == null) {
            return;
        }

        float drop = previous - current;
        if (drop < 0.02F || drop > 20.0F) {
            return;
        }

        float extra = Math.min(12.0F, (drop * 2.5F) + 3.0F);
        if (tryDrainWithCooldown(player, extra, 3L)) {
            // Re-reads stamina after the drain. Otherwise the next tick would see this drain of up
            // to 12 as a new drop and drain again.
            rememberStamina(id, getPlayerPatch(player));
            LOGGER.info("[EFN_YAMATO_STEP_ADDON] Fallback drain {} applied (baseDrop={}) player='{}'.",
                    extra,
                    drop,
                    player.m_36316_().getName());
        }
    }

    /**
     * A null patch or an unreadable value keeps the old baseline.
     */
    private static void rememberStamina(UUID id, Object patchObj) {
        Float updated = patchObj == null ? null : readStaminaFromPatch(patchObj);
        if (updated != null) {
            LAST_STAMINA.put(id, updated);
        }
    }

    /**
     * The cooldown is inclusive: with a last drain at tick 100 and a cooldown of 3, ticks 101 to
     * 103 are refused and 104 is allowed. The tick is recorded only when the drain succeeds.
     */
    private static boolean tryDrainWithCooldown(Player player, float amount, long cooldownTicks) {
        long now = player.m_9236_().m_46467_();
        UUID id = player.m_20148_();
        Long last = LAST_DRAIN_TICK.get(id);
        if (last != null && now - last <= cooldownTicks) {
            return false;
        }
        if (!drainEpicFightStamina(player, amount)) {
            return false;
        }
        LAST_DRAIN_TICK.put(id, now);
        return true;
    }

    /**
     * Substring match on the lowercased registry id of the item in either hand.
     */
    private static boolean isHoldingYamato(Player player) {
        String main = itemId(player.m_21205_().m_41720_());
        String off = itemId(player.m_21206_().m_41720_());
        return main.contains("yamato") || off.contains("yamato");
    }

    private static String itemId(Item item) {
        try {
            // String.valueOf turns a null key into "null", which never contains "yamato".
            return String.valueOf(ForgeRegistries.ITEMS.getKey(item)).toLowerCase();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Tries the event's getName first. Failing that, it unwraps getSound through value() and looks
     * up the sound's key in Forge's sound registry by reflection. As a last resort it uses
     * toString. Every result is lowercased.
     */
    private static String resolveSoundId(Object event) {
        Object name = invokeObject(event, "getName");
        if (name != null) {
            return name.toString().toLowerCase();
        }

        Object soundHolder = invokeObject(event, "getSound");
        if (soundHolder == null) {
            return "";
        }

        Object sound = invokeObject(soundHolder, "value");
        if (sound == null) {
            // When value() is absent or returns null, the object from getSound is used as the
            // sound itself.
            sound = soundHolder;
        }

        try {
            Class<?> forgeRegistries = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            Object soundEventsRegistry = forgeRegistries.getField("SOUND_EVENTS").get(null);
            Method getKeyMethod = soundEventsRegistry.getClass().getMethod("getKey", Object.class);
            Object key = getKeyMethod.invoke(soundEventsRegistry, sound);
            if (key != null) {
                return key.toString().toLowerCase();
            }
        } catch (Exception ignored) {
        }

        return sound.toString().toLowerCase();
    }

    /**
     * Stamina is clamped at zero and true is still returned, so 6 minus 10 stores 0 and counts as
     * a drain. Regen is held off for 20 when that setter exists. Any reflective failure returns
     * false.
     */
    private static boolean drainEpicFightStamina(Player player, float amount) {
        try {
            Object patchObj = getPlayerPatch(player);
            if (patchObj == null) {
                return false;
            }

            // A non-null patch means bridge init reported success, which requires both stamina
            // handles to be set.
            float current = ((Number) getStaminaMethod.invoke(patchObj)).floatValue();
            float updated = Math.max(0.0F, current - amount);
            setStaminaMethod.invoke(patchObj, updated);
            if (setStaminaRegenAwaitTicksMethod != null) {
                setStaminaRegenAwaitTicksMethod.invoke(patchObj, 20);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null on any failure, including a missing getter before the bridge is set up.
     */
    private static Float readStaminaFromPatch(Object patchObj) {
        try {
            return ((Number) getStaminaMethod.invoke(patchObj)).floatValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The handle found may be either of two lookups, so an Optional result is unwrapped and a
     * plain result is returned as is.
     */
    private static Object getPlayerPatch(Player player) {
        try {
            if (!initEpicFightBridge()) {
                return null;
            }

            Object patchObj = getPlayerPatchMethod.invoke(null, player, playerPatchClass);
            if (patchObj instanceof Optional<?> optional) {
                patchObj = optional.orElse(null);
            }
            return patchObj;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Prefers the animation from the animator's getPlayerFor(patch), then falls back to the
     * animator's own getAnimation. The key is getRegistryName or else toString, lowercased; any
     * failure gives "".
     */
    private static String resolveCurrentAnimationKey(Object patchObj) {
        try {
            Object animator = invokeObject(patchObj, "getAnimator");
            if (animator == null) {
                return "";
            }

            Object animationPlayer = invokeObjectWithArg(animator, "getPlayerFor", patchObj);
            Object animation = null;
            if (animationPlayer != null) {
                animation = invokeObject(animationPlayer, "getAnimation");
            }
            if (animation == null) {
                animation = invokeObject(animator, "getAnimation");
            }
            if (animation == null) {
                return "";
            }

            Object regName = invokeObject(animation, "getRegistryName");
            if (regName != null) {
                return regName.toString().toLowerCase();
            }
            return animation.toString().toLowerCase();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Later calls report success only if the four required handles are set; the regen setter is
     * optional.
     */
    private static boolean initEpicFightBridge() {
        if (epicFightInitAttempted) {
            return getPlayerPatchMethod != null && playerPatchClass != null && getStaminaMethod != null && setStaminaMethod != null;
        }
        epicFightInitAttempted = true;

        try {
            Class<?> capsClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
            playerPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch");

            try {
                // Tries the Optional-returning lookup first, then getEntityPatch with the same
                // parameters.
                getPlayerPatchMethod = capsClass.getMethod("getPlayerPatchAsOptional", net.minecraft.world.entity.Entity.class, Class.class);
            } catch (NoSuchMethodException ignored) {
                getPlayerPatchMethod = capsClass.getMethod("getEntityPatch", net.minecraft.world.entity.Entity.class, Class.class);
            }

            getStaminaMethod = playerPatchClass.getMethod("getStamina");
            setStaminaMethod = playerPatchClass.getMethod("setStamina", float.class);
            try {
                setStaminaRegenAwaitTicksMethod = playerPatchClass.getMethod("setStaminaRegenAwaitTicks", int.class);
            } catch (NoSuchMethodException ignored) {
                setStaminaRegenAwaitTicksMethod = null;
            }
            return true;
        } catch (Exception e) {
            LOGGER.warn("[EFN_YAMATO_STEP_ADDON] Could not initialize Epic Fight stamina bridge.", e);
            return false;
        }
    }

    /**
     * Finds only public no-argument methods, inherited ones included. Returns null when the method
     * is absent, throws, or the target is null.
     */
    private static Object invokeObject(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Object invokeObjectWithArg(Object target, String methodName, Object arg) {
        try {
            // getMethods has no defined order, so when several one-argument overloads accept arg,
            // which one is called is not fixed.
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(arg)) {
                    return method.invoke(target, arg);
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
