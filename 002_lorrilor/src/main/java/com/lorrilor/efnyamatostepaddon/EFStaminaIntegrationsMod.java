/*
 * Drains Epic Fight stamina from server-side players holding an item whose registry id contains
 * "yamato", reaching Epic Fight only through reflection and a method handle looked up once. Two
 * Forge listeners drive it: one receives every event and reacts only to sound events whose id
 * contains "yamato_step", and one runs at the end of each player tick. The tick listener runs a
 * movement fallback, then a stamina-drop fallback, then drains when the step animation changes.
 * Per-player maps keyed by UUID hold the last drain tick, last step animation key, last seen
 * stamina and last position. The drain tick is shared by the sound path and every cooldown check,
 * so a drain on one path delays the others. Reflective failures become null, an empty string or
 * false, so a missing method simply skips a drain.
 */
package com.lorrilor.efnyamatostepaddon;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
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
     * Drained once per step sound, and again whenever the step animation key changes in the tick
     * listener.
     */
    private static final float EXTRA_STEP_DRAIN = 10.0F;
    /**
     * Drained when a new step animation starts, behind a three-tick cooldown.
     */
    private static final float ANIMATION_STEP_DRAIN = 7.0F;
    /**
     * Drained when horizontal movement between two ticks reaches 1.05 blocks, behind a five-tick
     * cooldown.
     */
    private static final float MOTION_STEP_DRAIN = 7.5F;

    /**
     * Game time of each player's last drain. The sound path writes it before trying a drain, and
     * tryDrainWithCooldown writes it only after a drain succeeds.
     */
    private static final Map<UUID, Long> LAST_DRAIN_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, String> LAST_ANIMATION_KEY = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> LAST_STAMINA = new ConcurrentHashMap<>();
    /**
     * Position at the previous end of tick, used to measure horizontal movement from one tick to
     * the next.
     */
    private static final Map<UUID, net.minecraft.world.phys.Vec3> LAST_POS = new ConcurrentHashMap<>();

    /**
     * Set on the first bridge attempt, so a failed lookup is never retried and the handle then
     * stays null.
     */
    private static volatile boolean epicFightInitAttempted = false;
    private static volatile MethodHandle getPlayerPatchHandle;

    @SubscribeEvent
    public static void onAnyEvent(Event event) {
        // Every event type arrives here, so anything whose class name lacks PlayLevelSoundEvent is
        // dropped before any reflection.
        String eventClass = event.getClass().getName();
        if (!eventClass.contains("PlayLevelSoundEvent")) {
            return;
        }

        // resolveSoundId never returns null, so the substring test cannot throw.
        String soundId = resolveSoundId(event);
        if (!soundId.contains("yamato_step")) {
            return;
        }

        // This can be several players when the event carries neither a player entity nor a
        // position, and each one holding Yamato is drained.
        List<Player> targets = resolvePlayersForSoundEvent(event);
        for (Player player : targets) {
            if (player.m_9236_().m_5776_() || !isHoldingYamato(player)) {
                continue;
            }

            long now = player.m_9236_().m_46467_();
            // The tick is stored before the drain is tried, so a skipped sound still moves the
            // window. For example, sounds at ticks 100, 102 and 105 drain at 100, skip 102 and
            // drain at 105.
            Long last = LAST_DRAIN_TICK.put(player.m_20148_(), now);
            if (last != null && now - last <= 2L) {
                continue;
            }

            if (!drainEpicFightStamina(player, EXTRA_STEP_DRAIN)) {
                continue;
            }

            LOGGER.info("[EFN_YAMATO_STEP_ADDON] Sound drain {} applied for sound '{}' player='{}'.",
                    EXTRA_STEP_DRAIN,
                    soundId,
                    player.m_36316_().getName());
        }
    }

    /**
     * Prefers the event's own player. Otherwise it returns every player in the server level, or only
     * the one nearest to the sound's position when it has one, or an empty list when neither is
     * available.
     */
    private static List<Player> resolvePlayersForSoundEvent(Object event) {
        List<Player> result = new ArrayList<>();

        // When the event has no public getEntity, reflection yields null and the level is used
        // instead.
        Object entityObj = invokeObject(event, "getEntity");
        if (entityObj instanceof Player p) {
            result.add(p);
            return result;
        }

        Object levelObj = invokeObject(event, "getLevel");
        if (levelObj instanceof ServerLevel level) {
            for (Player p : level.m_6907_()) {
                result.add(p);
            }
            // A step sound at a position is played where its player stepped.
            if (invokeObject(event, "getPosition") instanceof net.minecraft.world.phys.Vec3 position && !result.isEmpty()) {
                Player nearest = Collections.min(result, Comparator.comparingDouble(p -> p.m_20182_().m_82557_(position)));
                // Removal is by identity, so exactly the nearest player remains.
                result.removeIf(p -> p != nearest);
            }
        }

        return result;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so each player is processed once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Player player = event.player;
        if (player.m_9236_().m_5776_()) {
            return;
        }

        // Without a patch none of the drains below run, including the motion fallback, which does
        // not read the patch itself.
        Object patchObj = getPlayerPatch(player);
        if (patchObj == null) {
            return;
        }

        // Continuous fallback: any brief movement burst while holding Yamato consumes stamina.
        applyYamatoMotionBurstFallback(player);

        // Continuous fallback: any observed stamina decrease while holding Yamato consumes stamina.
        applyYamatoStaminaDropFallback(player, patchObj);

        // The fallbacks run first, so the stamina recorded above does not include the animation
        // drains below. The drain on a key change records it again.
        String animationKey = resolveCurrentAnimationKey(patchObj);
        // An empty key means no animation could be read. Clearing the stored key lets the next
        // step animation count as new.
        if (animationKey.isEmpty()) {
            LAST_ANIMATION_KEY.remove(player.m_20148_());
            return;
        }

        if (!(animationKey.contains("yamato_step") || animationKey.contains("ex_yamato_step"))) {
            LAST_ANIMATION_KEY.remove(player.m_20148_());
            return;
        }

        UUID playerId = player.m_20148_();
        // Only step keys are stored, and any other animation clears the key, so the same step
        // played again later is seen as a change.
        String lastKey = LAST_ANIMATION_KEY.put(playerId, animationKey);

        // True on the first step tick after any non-step tick, and when one step key directly
        // replaces another.
        boolean changed = !animationKey.equals(lastKey);

        // Step animations drain once when a new animation starts (with small anti-spam cooldown).
        if (changed && isHoldingYamato(player) && (animationKey.contains("step") || animationKey.contains("dodge"))) {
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

        // This drain has no cooldown and no held-item check, so a new step animation while holding
        // Yamato can remove 7 plus 10 in one tick.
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
     * The position is stored before the other checks, so movement is always measured against the
     * previous tick, even after switching items.
     */
    private static void applyYamatoMotionBurstFallback(Player player) {
        UUID id = player.m_20148_();
        net.minecraft.world.phys.Vec3 current = player.m_20182_();
        net.minecraft.world.phys.Vec3 previous = LAST_POS.put(id, current);
        if (previous == null) {
            return;
        }

        if (!isHoldingYamato(player) || player.m_20159_()) {
            return;
        }

        double dx = current.f_82479_ - previous.f_82479_;
        double dz = current.f_82481_ - previous.f_82481_;
        // Only horizontal distance counts. For example, dx 0.8 and dz 0.8 give about 1.13, which
        // passes the 1.05 threshold, while vertical movement alone never does.
        double horizontal = Math.sqrt(dx * dx + dz * dz);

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

    private static void applyYamatoStaminaDropFallback(Player player, Object patchObj) {
        Float currentObj = readStaminaFromPatch(patchObj);
        if (currentObj == null) {
            return;
        }
        float current = currentObj;

        UUID id = player.m_20148_();
        // Stamina is stored every tick whatever the player holds, so each drop is measured against
        // the previous tick only.
        Float previous = LAST_STAMINA.put(id, current);

        if (!isHoldingYamato(player) || previous == null) {
            return;
        }

        float drop = previous - current;
        // Drops under 0.02 and over 20 are ignored.
        if (drop < 0.02F || drop > 20.0F) {
            return;
        }

        // If Epic Fight consumed stamina, amplify and mirror it for Yamato.
        float extra = Math.min(12.0F, drop * 2.5F + 3.0F);
        if (tryDrainWithCooldown(player, extra, 3L)) {
            // Re-reading stamina after the extra drain stops next tick from seeing that drain as a
            // new drop, which would trigger yet another drain.
            rememberStamina(id, getPlayerPatch(player));
            LOGGER.info("[EFN_YAMATO_STEP_ADDON] Fallback drain {} applied (baseDrop={}) player='{}'.",
                    extra,
                    drop,
                    player.m_36316_().getName());
        }
    }

    private static void rememberStamina(UUID id, Object patchObj) {
        Float updated = patchObj == null ? null : readStaminaFromPatch(patchObj);
        if (updated != null) {
            LAST_STAMINA.put(id, updated);
        }
    }

    /**
     * Returns false without touching the tick while cooling down or when the drain fails. For
     * example, with a cooldown of 3 and a last drain at tick 100, ticks 101 to 103 are blocked and
     * tick 104 is allowed.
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

    private static boolean isHoldingYamato(Player player) {
        String main = itemId(player.m_21205_().m_41720_());
        String off = itemId(player.m_21206_().m_41720_());
        // A substring match on the whole registry id, so "yamato" in either the namespace or the
        // path qualifies.
        return main.contains("yamato") || off.contains("yamato");
    }

    private static String itemId(net.minecraft.world.item.Item item) {
        try {
            // String.valueOf turns a null key into "null" rather than throwing.
            return String.valueOf(ForgeRegistries.ITEMS.getKey(item)).toLowerCase();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String resolveSoundId(Object event) {
        // Tries the event's getName first, then the sound registry key of the sound, then the
        // sound's own text. Every path lowercases, and the result is never null.
        Object name = invokeObject(event, "getName");
        if (name != null) {
            return name.toString().toLowerCase();
        }

        Object soundHolder = invokeObject(event, "getSound");
        if (soundHolder == null) {
            return "";
        }

        // If the holder has no public value method, the holder itself is looked up in the
        // registry.
        Object sound = invokeObject(soundHolder, "value");
        if (sound == null) {
            sound = soundHolder;
        }

        try {
            // ForgeRegistries is reached reflectively here. Any failure, or a null key, falls
            // through to the sound's text.
            Class<?> forgeRegistries = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            Object soundEventsRegistry = forgeRegistries.getField("SOUND_EVENTS").get(null);
            Method getKeyMethod = soundEventsRegistry.getClass().getMethod("getKey", Object.class);
            Object key = getKeyMethod.invoke(soundEventsRegistry, sound);
            if (key != null) {
                return key.toString().toLowerCase();
            }
        } catch (Exception ignored) {
            // fallback below
        }

        return sound.toString().toLowerCase();
    }

    /**
     * Looks up the patch and its methods again on every call.
     */
    private static boolean drainEpicFightStamina(Player player, float amount) {
        try {
            Object patchObj = getPlayerPatch(player);
            if (patchObj == null) {
                return false;
            }

            Method getStaminaMethod = resolveMethod(patchObj.getClass(), "getStamina");
            Method setStaminaMethod = resolveMethod(patchObj.getClass(), "setStamina", float.class);
            if (getStaminaMethod == null || setStaminaMethod == null) {
                return false;
            }

            float current = ((Number) getStaminaMethod.invoke(patchObj)).floatValue();
            // Clamped at zero, so 4 minus 10 gives 0. Success is still reported when stamina was
            // already zero.
            float updated = Math.max(0.0F, current - amount);
            setStaminaMethod.invoke(patchObj, updated);

            // When this method is absent, the drain still counts as successful without delaying
            // regeneration.
            Method setStaminaRegenAwaitTicksMethod = resolveMethod(patchObj.getClass(), "setStaminaRegenAwaitTicks", int.class);
            if (setStaminaRegenAwaitTicksMethod != null) {
                setStaminaRegenAwaitTicksMethod.invoke(patchObj, 20);
            }

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Float readStaminaFromPatch(Object patchObj) {
        try {
            Method getStaminaMethod = resolveMethod(patchObj.getClass(), "getStamina");
            if (getStaminaMethod == null) {
                return null;
            }
            return ((Number) getStaminaMethod.invoke(patchObj)).floatValue();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null when the bridge is unavailable, the Optional is empty, or the call throws.
     */
    private static Object getPlayerPatch(Player player) {
        try {
            if (!initEpicFightBridge()) {
                return null;
            }

            Object patchObj = getPlayerPatchHandle.invoke(player);
            if (patchObj instanceof Optional<?> optional) {
                patchObj = optional.orElse(null);
            }
            return patchObj;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers the animation from the animator's getPlayerFor(patch) and falls back to the
     * animator's own getAnimation. The key is the lowercased registry name when present, otherwise
     * the animation's lowercased text, and an empty string on any failure.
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

    private static boolean initEpicFightBridge() {
        // After the first call, the outcome depends only on whether the handle was set.
        if (epicFightInitAttempted) {
            return getPlayerPatchHandle != null;
        }

        epicFightInitAttempted = true;
        try {
            Class<?> capsClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
            // publicLookup finds only a public static method with exactly this signature. Any
            // mismatch lands in the catch block and disables the bridge.
            getPlayerPatchHandle = MethodHandles.publicLookup().findStatic(
                    capsClass,
                    "getPlayerPatchAsOptional",
                    MethodType.methodType(Optional.class, Entity.class));
            return true;
        } catch (Exception e) {
            LOGGER.warn("[EFN_YAMATO_STEP_ADDON] Could not initialize Epic Fight stamina bridge.", e);
            return false;
        }
    }

    /**
     * Only public no-argument methods are found. A missing method or a thrown exception yields
     * null, which callers treat as absent.
     */
    private static Object invokeObject(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Invokes the first public one-argument method of that name whose parameter type accepts arg,
     * in getMethods order, which the JDK leaves unspecified.
     */
    private static Object invokeObjectWithArg(Object target, String methodName, Object arg) {
        try {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
                    continue;
                }
                if (!method.getParameterTypes()[0].isInstance(arg)) {
                    continue;
                }
                return method.invoke(target, arg);
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * Returns null instead of throwing when no public method has this name and these parameter
     * types.
     */
    private static Method resolveMethod(Class<?> type, String methodName, Class<?>... parameterTypes) {
        try {
            return type.getMethod(methodName, parameterTypes);
        } catch (Exception ignored) {
            return null;
        }
    }
}
