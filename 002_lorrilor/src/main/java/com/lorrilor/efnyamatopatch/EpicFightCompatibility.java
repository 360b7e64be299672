/*
 * Links the Epic Fight stamina and skill system to Yamato and Nightfall skills through reflection,
 * so none of that mod's classes are needed at compile time. Forge lifecycle events call
 * attachIfPresent, which adds one callback to every Epic Fight event type on a server player's
 * patch. That callback blocks Yamato casts during cooldown, forces full stamina drains for certain
 * triggers and adds extra Nightfall costs. A per-tick pass watches the player's current animation:
 * a judgement cut drains all stamina when it starts and begins a 600-tick cooldown when it ends.
 * All handlers share static concurrent maps keyed by player UUID, and reflection handles that are
 * resolved once, lazily.
 */
package com.lorrilor.efnyamatopatch;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = EFStaminaIntegrationsMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EpicFightCompatibility {
    /**
     * Fixed id for the skill-consume registration. The other event types get name-derived ids in
     * attachIfPresent, so every attach passes the same id for the same event type.
     */
    private static final UUID LISTENER_ID = UUID.fromString("7f0f6cf4-2cc8-4f66-90dd-074af8f5f108");
    /**
     * Cooldown length in game-time ticks. sendYamatoCooldownMessage divides by 20, so this shows
     * as 30 seconds.
     */
    private static final long YAMATO_ART_COOLDOWN_TICKS = 600L;
    /**
     * Minimum game-time gap between two cooldown messages to the same player.
     */
    private static final long COOLDOWN_MESSAGE_INTERVAL_TICKS = 20L;

    /**
     * Set before the first resolution attempt, so a failed initialization is never retried.
     * Volatile so the lock-free checks in ensureInitialized see writes made under the lock.
     */
    private static volatile boolean initAttempted;
    /**
     * True only after all three reflective handles below have been assigned.
     */
    private static volatile boolean initialized;

    /**
     * Filled once by ensureInitialized and read without locking, which is only done after
     * initialized is true.
     */
    private static MethodHandle getPlayerPatchOptionalHandle;
    private static Field skillConsumeEventTypeField;
    private static Object[] allEventTypes;

    /**
     * Maps "uuid|key" or "uuid|full|key" to the game time of the last drain for that key. It lets
     * each key drain at most once per tick, even when several events arrive in the same tick.
     */
    private static final Map<String, Long> FALLBACK_DRAIN_TICK = new ConcurrentHashMap<>();
    /**
     * Game time at which a player's Yamato cooldown ends. It is written when a judgement-cut
     * animation ends and removed by clearExpiredYamatoCooldown.
     */
    private static final Map<UUID, Long> YAMATO_ART_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Game time of the last cooldown message, used for throttling. It is cleared together with the
     * cooldown.
     */
    private static final Map<UUID, Long> YAMATO_LAST_COOLDOWN_MESSAGE = new ConcurrentHashMap<>();
    /**
     * Players seen in a judgement-cut animation on an earlier tick and not yet seen leaving it.
     */
    private static final Set<UUID> ACTIVE_YAMATO_ART_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Only decides whether the attach log line is printed. Set.add is true once per UUID.
     */
    private static final Set<UUID> ATTACHED_PLAYERS = ConcurrentHashMap.newKeySet();

    private EpicFightCompatibility() {
    }

    /**
     * Each of these four lifecycle handlers forwards server players to attachIfPresent, so the
     * listener is registered again whenever any of them fires.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            attachIfPresent(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            attachIfPresent(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            attachIfPresent(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            attachIfPresent(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and skips the tick whenever m_5776_ on the
        // player's level returns true.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }
        if (event.player instanceof ServerPlayer player) {
            // Re-attaches periodically, whenever f_19797_ is a multiple of 40.
            if (player.f_19797_ % 40 == 0) {
                attachIfPresent(player);
            }
            // Expired entries are cleared first, so the refresh and state pass that follow only
            // act on cooldowns still running.
            clearExpiredYamatoCooldown(player);
            refreshHeldYamatoItemCooldown(player);
            processYamatoArtState(player, EFStaminaIntegrationsMod.LOGGER);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // The direct source entity takes priority, and the attacker is used only when the direct
        // entity is not a player.
        Player player = null;
        Entity direct = event.getSource().m_7640_();
        Entity attacker = event.getSource().m_7639_();
        if (direct instanceof Player directPlayer) {
            player = directPlayer;
        } else if (attacker instanceof Player attackPlayer) {
            player = attackPlayer;
        }

        if (player == null) {
            return;
        }
        // Both conditions hold when a player starts a judgement cut again during a cooldown that
        // began when an earlier cut ended. Damage from that new cut is cancelled and zeroed.
        if (isOnYamatoCooldown(player) && isYamatoJudgementCutActive(player)) {
            event.setCanceled(true);
            event.setAmount(0.0F);
        }
    }

    private static void attachIfPresent(ServerPlayer player) {
        // Returns quietly when Epic Fight is absent or reflection setup failed. No stamina hook is
        // ever added in that case.
        if (!ModList.get().isLoaded("epicfight") || !ensureInitialized()) {
            return;
        }

        try {
            Object playerPatch = getPlayerPatch(player);
            if (playerPatch == null) {
                return;
            }

            Object eventListener = invokeNoArg(playerPatch, "getEventListener");
            if (eventListener == null) {
                return;
            }

            // Takes the first public method named addEventListener with three parameters, called
            // here as (event type, UUID, consumer).
            Method addEventListenerMethod = resolveMethod(eventListener.getClass(), "addEventListener", 3);
            if (addEventListenerMethod == null) {
                return;
            }

            // One callback instance is shared by every event type registered in this call.
            Consumer<Object> callback = event -> handleAnyEvent(event, EFStaminaIntegrationsMod.LOGGER);

            // Static enum constant, so the field is read with a null receiver.
            Object skillConsumeEventType = skillConsumeEventTypeField.get(null);
            addEventListenerMethod.invoke(eventListener, skillConsumeEventType, LISTENER_ID, callback);

            if (allEventTypes != null) {
                // allEventTypes is null when the resolved class is not an enum, and then only the
                // skill-consume hook is added.
                for (Object eventType : allEventTypes) {
                    // Skill-consume was already registered with LISTENER_ID just above.
                    if (eventType == null || eventType == skillConsumeEventType) {
                        continue;
                    }
                    // A name-based UUID of "efnyamatopatch:" plus the event type's string is
                    // deterministic, so each re-attach reuses the same id for the same type.
                    UUID eventListenerId = UUID.nameUUIDFromBytes(
                            ("efnyamatopatch:" + eventType).getBytes(StandardCharsets.UTF_8)
                    );
                    addEventListenerMethod.invoke(eventListener, eventType, eventListenerId, callback);
                }
            }

            if (ATTACHED_PLAYERS.add(player.m_20148_())) {
                EFStaminaIntegrationsMod.LOGGER.info(
                        "[EFN_YAMATO_PATCH_ATTACH] Attached Epic Fight listener for {}",
                        player.m_36316_().getName()
                );
            }
        } catch (Throwable throwable) {
            EFStaminaIntegrationsMod.LOGGER.warn(
                    "[EFN_YAMATO_PATCH_ATTACH_FAIL] Failed to attach Epic Fight stamina listener",
                    throwable
            );
        }
    }

    /**
     * Runs for every event of every registered type. Each step filters on its own and catches its
     * own failures, so one step failing does not skip the others. The cooldown block comes first,
     * so a blocked cast is marked before any drain runs.
     */
    private static void handleAnyEvent(Object event, Logger logger) {
        enforceYamatoCooldownOnCast(event, logger);
        handleForcedYamatoFullDrain(event, logger);
        handleNightfallFallbackEvent(event, logger);
    }

    private static void enforceYamatoCooldownOnCast(Object event, Logger logger) {
        try {
            String eventClassName = event.getClass().getName();
            // Filters on a substring of the event class name, because the event classes are not
            // referenced directly.
            if (!isSkillCastLikeEvent(eventClassName)) {
                return;
            }

            // The skill container can come from either getter name, and the first non-null one is
            // used.
            Object skillContainer = firstNonNull(invokeNoArg(event, "getSkillContainer"), invokeNoArg(event, "getContainer"));
            Object skill = resolveSkillFromEvent(event, skillContainer);
            // Normalized to trimmed lowercase, because isYamatoArtSkill compares lowercase
            // literals.
            String skillId = normalize(resolveSkillIdFromSkill(skill));
            if (!isYamatoArtSkill(skillId)) {
                return;
            }

            // The player is the patch's getOriginal result. A non-player owner or a missing patch
            // ends the check.
            Player player = resolveOriginalPlayer(event, skillContainer);
            if (player == null || !isOnYamatoCooldown(player)) {
                return;
            }

            // All three setters are tried. Whichever exist on this event class take effect, and
            // missing ones are ignored.
            invokeOneArgIfPresent(event, "setStateExecutable", boolean.class, false);
            invokeOneArgIfPresent(event, "setCanceled", boolean.class, true);
            invokeOneArgIfPresent(event, "setExecutable", boolean.class, false);

            if (player instanceof ServerPlayer serverPlayer) {
                refreshHeldYamatoItemCooldown(serverPlayer);
                sendYamatoCooldownMessage(serverPlayer);
            }

            if (ModConfigValues.debugLogStaminaEvents) {
                logger.info("[EF Stamina Debug] player='{}' skill='{}' mode=yamato_cooldown_block",
                        player.m_36316_().getName(),
                        skillId
                );
            }
        } catch (Throwable throwable) {
            logger.debug("Failed enforceYamatoCooldownOnCast", throwable);
        }
    }

    /**
     * Unlike the other two handlers, this one does not filter by event class, so any event whose
     * trigger id matches can force a full drain.
     */
    private static void handleForcedYamatoFullDrain(Object event, Logger logger) {
        try {
            Object skillContainer = firstNonNull(invokeNoArg(event, "getSkillContainer"), invokeNoArg(event, "getContainer"));
            Object skill = resolveSkillFromEvent(event, skillContainer);
            String skillId = resolveSkillIdFromSkill(skill);
            // Uses the raw skill id. isForcedFullDrainTrigger normalizes it before matching.
            String triggerId = resolveTriggerId(event, skill, skillId);
            if (!isForcedFullDrainTrigger(triggerId)) {
                return;
            }

            Object playerPatch = resolvePlayerPatch(event, skillContainer);
            if (playerPatch != null) {
                drainAllStaminaFromPatch(playerPatch, triggerId, logger);
            }
        } catch (Throwable throwable) {
            logger.debug("Failed forced Yamato full drain", throwable);
        }
    }

    /**
     * Adds a Nightfall art cost on top of Epic Fight's own cost, or replaces it with a full drain
     * for configured triggers.
     */
    private static void handleNightfallFallbackEvent(Object event, Logger logger) {
        try {
            if (!ModConfigValues.nightfallArtsStaminaEnabled) {
                return;
            }

            String eventClassName = event.getClass().getName();
            if (!isSkillCastLikeEvent(eventClassName)) {
                return;
            }

            Object skillContainer = firstNonNull(invokeNoArg(event, "getSkillContainer"), invokeNoArg(event, "getContainer"));
            Object skill = resolveSkillFromEvent(event, skillContainer);
            String skillId = resolveSkillIdFromSkill(skill);
            if (!ModConfigValues.isNightfallArtSkill(skillId)) {
                return;
            }

            Object playerPatch = resolvePlayerPatch(event, skillContainer);
            if (playerPatch == null) {
                return;
            }

            String triggerId = resolveTriggerId(event, skill, skillId);
            // A full drain here uses the same "full" dedupe key as handleForcedYamatoFullDrain for
            // the same trigger. When both run for one event, the second call in that tick does
            // nothing.
            if (ModConfigValues.isFullStaminaDrainTrigger(triggerId)) {
                drainAllStaminaFromPatch(playerPatch, triggerId, logger);
                return;
            }

            // A negative configured cost is clamped to zero, so this path never adds stamina.
            float extraDrain = (float) Math.max(0.0D, ModConfigValues.nightfallArtsExtraStaminaCost);
            if (extraDrain > 0.0F) {
                drainStaminaFromPatch(playerPatch, skillId, extraDrain, logger);
            }
        } catch (Throwable throwable) {
            logger.debug("Failed to process Nightfall fallback event", throwable);
        }
    }

    /**
     * Works as a small state machine per player. On the first tick of a judgement cut with no
     * cooldown, the player is added to the active set and stamina is fully drained once. On the
     * first tick after the animation ends, a cooldown is started. A judgement cut seen during
     * cooldown drains stamina every tick and is not added to the active set, so it does not
     * restart the cooldown when it ends.
     */
    private static void processYamatoArtState(ServerPlayer player, Logger logger) {
        try {
            Object playerPatch = getPlayerPatch(player);
            if (playerPatch == null) {
                return;
            }

            String animationId = resolveAnimationIdFromPatch(playerPatch);
            boolean isJudgementCut = isYamatoJudgementAnimation(animationId);
            UUID playerId = player.m_20148_();
            boolean wasActive = ACTIVE_YAMATO_ART_PLAYERS.contains(playerId);

            if (!isJudgementCut) {
                if (wasActive) {
                    ACTIVE_YAMATO_ART_PLAYERS.remove(playerId);
                    // The cooldown counts from the end of the animation. For example, an end at
                    // game time 1000 gives a cooldown until 1600.
                    long cooldownUntil = player.m_9236_().m_46467_() + YAMATO_ART_COOLDOWN_TICKS;
                    YAMATO_ART_COOLDOWN_UNTIL.put(playerId, cooldownUntil);
                    applyYamatoItemCooldown(player, YAMATO_ART_COOLDOWN_TICKS);
                    if (ModConfigValues.debugLogStaminaEvents) {
                        logger.info("[EF Stamina Debug] player='{}' mode=yamato_cooldown_set_on_end ticks={}",
                                player.m_36316_().getName(),
                                YAMATO_ART_COOLDOWN_TICKS
                        );
                    }
                }
                return;
            }

            if (isOnYamatoCooldown(player)) {
                // The fixed key lets this drain repeat on every tick of the cooldown, at most once
                // per tick.
                drainAllStaminaFromPatch(playerPatch, "yamato_cooldown_active", logger);
                refreshHeldYamatoItemCooldown(player);
                sendYamatoCooldownMessage(player);
                return;
            }

            // Set.add is true only on the first tick of the animation, so later ticks of the same
            // cut do not drain again.
            if (ACTIVE_YAMATO_ART_PLAYERS.add(playerId)) {
                drainAllStaminaFromPatch(playerPatch, animationId, logger);
            }
        } catch (Throwable throwable) {
            logger.debug("Failed processYamatoArtState", throwable);
        }
    }

    private static void clearExpiredYamatoCooldown(ServerPlayer player) {
        Long until = YAMATO_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        if (until == null) {
            return;
        }
        // Uses >=, matching isOnYamatoCooldown, which already returns false at exactly the end
        // tick.
        if (player.m_9236_().m_46467_() >= until) {
            YAMATO_ART_COOLDOWN_UNTIL.remove(player.m_20148_());
            YAMATO_LAST_COOLDOWN_MESSAGE.remove(player.m_20148_());
        }
    }

    private static boolean isOnYamatoCooldown(Player player) {
        Long until = YAMATO_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        // The end tick is exclusive. With until = 1600, game time 1599 is still on cooldown and
        // 1600 is not.
        return until != null && player.m_9236_().m_46467_() < until;
    }

    private static void sendYamatoCooldownMessage(ServerPlayer player) {
        Long until = YAMATO_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        if (until == null) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        Long lastMessageTick = YAMATO_LAST_COOLDOWN_MESSAGE.get(player.m_20148_());
        // Throttle example: a message sent at 100 blocks any message at 115, because 15 < 20. Time
        // 120 is allowed.
        if (lastMessageTick != null && now - lastMessageTick < COOLDOWN_MESSAGE_INTERVAL_TICKS) {
            return;
        }

        long remainingTicks = Math.max(0L, until - now);
        // Rounds up to whole seconds. 21 ticks gives (21+19)/20 = 2, 20 ticks gives 1, and 0 gives
        // 0.
        long remainingSeconds = (remainingTicks + 19L) / 20L;
        player.m_5661_(
                Component.m_237113_("Yamato judgementcut cooldown: " + remainingSeconds + "s remaining"),
                true
        );
        // Recorded only after a send, so skipped attempts do not push the next message further
        // back.
        YAMATO_LAST_COOLDOWN_MESSAGE.put(player.m_20148_(), now);
    }

    /**
     * Checks the current animation only. Cooldown state is checked separately by the caller.
     */
    private static boolean isYamatoJudgementCutActive(Player player) {
        Object playerPatch = getPlayerPatch(player);
        return playerPatch != null && isYamatoJudgementAnimation(resolveAnimationIdFromPatch(playerPatch));
    }

    /**
     * Double-checked locking. The volatile flags give a lock-free fast path, and the block repeats
     * the checks in case another thread finished first.
     */
    private static boolean ensureInitialized() {
        if (initialized) {
            return true;
        }
        if (initAttempted) {
            return false;
        }

        synchronized (EpicFightCompatibility.class) {
            if (initialized) {
                return true;
            }
            if (initAttempted) {
                return false;
            }
            initAttempted = true;
            try {
                // Resolved by name, so a missing class or member lands in the catch below.
                Class<?> capsClass = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
                getPlayerPatchOptionalHandle = MethodHandles.publicLookup().findStatic(
                        capsClass,
                        "getPlayerPatchAsOptional",
                        MethodType.methodType(Optional.class, Entity.class)
                );

                Class<?> eventTypeClass = Class.forName("yesman.epicfight.world.entity.eventlistener.PlayerEventListener$EventType");
                skillConsumeEventTypeField = eventTypeClass.getField("SKILL_CONSUME_EVENT");
                // getEnumConstants returns null for a non-enum class, and attachIfPresent checks
                // for that.
                allEventTypes = eventTypeClass.getEnumConstants();

                initialized = true;
                return true;
            } catch (Throwable throwable) {
                EFStaminaIntegrationsMod.LOGGER.warn(
                        "[EFN_YAMATO_PATCH_INIT_FAIL] Epic Fight compatibility initialization failed. Nightfall stamina hook disabled.",
                        throwable
                );
                return false;
            }
        }
    }

    /**
     * Returns the patch inside the Optional, or null when setup failed, the Optional is empty or
     * the call threw.
     */
    private static Object getPlayerPatch(Player player) {
        if (!ensureInitialized()) {
            return null;
        }
        try {
            Object patchOptional = getPlayerPatchOptionalHandle.invoke(player);
            return unwrapOptional(patchOptional);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The event's own getPlayerPatch is used first, then the container's getExecutor. Either
     * result may be an Optional, which is unwrapped.
     */
    private static Object resolvePlayerPatch(Object event, Object skillContainer) {
        Object playerPatch = invokeNoArg(event, "getPlayerPatch");
        if (playerPatch == null && skillContainer != null) {
            playerPatch = invokeNoArg(skillContainer, "getExecutor");
        }
        return unwrapOptional(playerPatch);
    }

    private static Player resolveOriginalPlayer(Object event, Object skillContainer) {
        Object playerPatch = resolvePlayerPatch(event, skillContainer);
        if (playerPatch == null) {
            return null;
        }
        Object original = invokeNoArg(playerPatch, "getOriginal");
        return original instanceof Player player ? player : null;
    }

    /**
     * Subtracts drainAmount and clamps at zero. For example, 5 stamina with a cost of 8 leaves 0.
     * It then sets a regen wait of 20. It returns true only when stamina was actually set.
     */
    private static boolean drainStaminaFromPatch(Object playerPatch, String key, float drainAmount, Logger logger) {
        try {
            Object original = invokeNoArg(playerPatch, "getOriginal");
            if (!(original instanceof Player player)) {
                return false;
            }

            String dedupeKey = player.m_20148_() + "|" + key;
            long gameTime = player.m_9236_().m_46467_();
            // The put records the tick before the stamina methods are resolved, so a failed lookup
            // still uses up this key for the tick.
            Long lastTick = FALLBACK_DRAIN_TICK.put(dedupeKey, gameTime);
            if (lastTick != null && lastTick == gameTime) {
                return false;
            }

            Method getStaminaMethod = resolveMethod(playerPatch.getClass(), "getStamina", 0);
            Method setStaminaMethod = resolveMethod(playerPatch.getClass(), "setStamina", float.class);
            if (getStaminaMethod == null || setStaminaMethod == null) {
                return false;
            }

            float current = ((Number) getStaminaMethod.invoke(playerPatch)).floatValue();
            float updated = Math.max(0.0F, current - drainAmount);
            setStaminaMethod.invoke(playerPatch, updated);

            Method regenMethod = resolveMethod(playerPatch.getClass(), "setStaminaRegenAwaitTicks", int.class);
            if (regenMethod != null) {
                regenMethod.invoke(playerPatch, 20);
            }

            return true;
        } catch (Throwable throwable) {
            logger.debug("Failed drainStaminaFromPatch", throwable);
            return false;
        }
    }

    /**
     * Sets stamina to 0 with a longer regen wait of 60. Its "|full|" key prefix keeps it apart
     * from partial drains, so both can apply in the same tick.
     */
    private static boolean drainAllStaminaFromPatch(Object playerPatch, String key, Logger logger) {
        try {
            Object original = invokeNoArg(playerPatch, "getOriginal");
            if (!(original instanceof Player player)) {
                return false;
            }

            String dedupeKey = player.m_20148_() + "|full|" + key;
            long gameTime = player.m_9236_().m_46467_();
            Long lastTick = FALLBACK_DRAIN_TICK.put(dedupeKey, gameTime);
            if (lastTick != null && lastTick == gameTime) {
                return false;
            }

            Method setStaminaMethod = resolveMethod(playerPatch.getClass(), "setStamina", float.class);
            if (setStaminaMethod == null) {
                return false;
            }

            setStaminaMethod.invoke(playerPatch, 0.0F);

            Method regenMethod = resolveMethod(playerPatch.getClass(), "setStaminaRegenAwaitTicks", int.class);
            if (regenMethod != null) {
                regenMethod.invoke(playerPatch, 60);
            }

            return true;
        } catch (Throwable throwable) {
            logger.debug("Failed drainAllStaminaFromPatch", throwable);
            return false;
        }
    }

    /**
     * Returns a lowercase animation id, or "" when the animator, animation player or animation is
     * missing.
     */
    private static String resolveAnimationIdFromPatch(Object playerPatch) {
        Object animator = invokeNoArg(playerPatch, "getAnimator");
        if (animator == null) {
            return "";
        }

        Object animationPlayer = null;
        // Tries each public one-argument getPlayerFor overload. The patch is passed when the
        // parameter type accepts it, otherwise null, and the first non-null result is used.
        for (Method method : animator.getClass().getMethods()) {
            if (!"getPlayerFor".equals(method.getName()) || method.getParameterCount() != 1) {
                continue;
            }
            try {
                Class<?> parameterType = method.getParameterTypes()[0];
                Object argument = parameterType.isInstance(playerPatch) ? playerPatch : null;
                animationPlayer = method.invoke(animator, argument);
                if (animationPlayer != null) {
                    break;
                }
            } catch (Throwable ignored) {
                // Try next overload.
            }
        }
        if (animationPlayer == null) {
            return "";
        }

        Object animation = invokeNoArg(animationPlayer, "getAnimation");
        animation = unwrapOptional(animation);
        if (animation == null) {
            return "";
        }

        Object realAnimation = unwrapOptional(invokeNoArg(animation, "getRealAnimation"));
        // Prefers the real animation when there is one. Its registry name is used, or its toString
        // when it has no registry name.
        Object target = realAnimation != null ? realAnimation : animation;
        Object registryName = invokeNoArg(target, "getRegistryName");
        if (registryName != null) {
            return registryName.toString().toLowerCase(Locale.ROOT);
        }
        return target.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Reapplies the remaining cooldown to held Yamato items. Nothing happens when no cooldown is
     * recorded or it has already run out.
     */
    private static void refreshHeldYamatoItemCooldown(ServerPlayer player) {
        Long until = YAMATO_ART_COOLDOWN_UNTIL.get(player.m_20148_());
        if (until == null) {
            return;
        }
        long remaining = Math.max(0L, until - player.m_9236_().m_46467_());
        if (remaining <= 0L) {
            return;
        }
        applyYamatoItemCooldown(player, remaining);
    }

    private static void applyYamatoItemCooldown(ServerPlayer player, long ticks) {
        // Clamps the tick count into [1, Integer.MAX_VALUE] before narrowing it to int.
        int cooldownTicks = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, ticks));
        // Both stacks, from m_21205_ and m_21206_, are checked, and only Yamato items among them
        // get the cooldown.
        applyItemCooldown(player, player.m_21205_(), cooldownTicks);
        applyItemCooldown(player, player.m_21206_(), cooldownTicks);
    }

    private static void applyItemCooldown(Player player, ItemStack stack, int ticks) {
        if (stack.m_41619_() || !isYamatoItem(stack)) {
            return;
        }
        Item item = stack.m_41720_();
        player.m_36335_().m_41524_(item, ticks);
    }

    /**
     * Matches any item whose registry key contains "yamato", ignoring case. A null key becomes
     * "null" and does not match.
     */
    private static boolean isYamatoItem(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        var key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return normalize(String.valueOf(key)).contains("yamato");
    }

    /**
     * Expects an id already normalized to lowercase. A prefix match and two substring matches each
     * count.
     */
    private static boolean isYamatoArtSkill(String skillId) {
        return skillId.startsWith("efn:yamato_dmc4_in_sheath")
                || skillId.contains("judgementcut_normal")
                || skillId.contains("yamato_judgement");
    }

    /**
     * Normalizes its input itself. The last clause matches any id that contains both words
     * anywhere.
     */
    private static boolean isYamatoJudgementAnimation(String animationId) {
        String normalized = normalize(animationId);
        return normalized.contains("judgementcut_normal")
                || normalized.contains("yamato_judgement")
                || (normalized.contains("yamato") && normalized.contains("judgement"));
    }

    /**
     * Returns "" for a missing skill or registry name, so callers can test the result without a
     * null check.
     */
    private static String resolveSkillIdFromSkill(Object skill) {
        if (skill == null) {
            return "";
        }
        Object registryName = invokeNoArg(skill, "getRegistryName");
        return registryName == null ? "" : registryName.toString();
    }

    /**
     * The event's own skill comes first, then the container's skill.
     */
    private static Object resolveSkillFromEvent(Object event, Object skillContainer) {
        Object skill = invokeNoArg(event, "getSkill");
        if (skill != null) {
            return unwrapOptional(skill);
        }

        if (skillContainer == null) {
            return null;
        }

        return unwrapOptional(invokeNoArg(skillContainer, "getSkill"));
    }

    /**
     * Fallback chain: the skill id, then the animation's registry name, then the real animation's
     * registry name or string, then the animation string. If there is no animation, it returns the
     * skill's string, or the event's string when there is no skill.
     */
    private static String resolveTriggerId(Object event, Object skill, String skillId) {
        if (skillId != null && !skillId.isBlank()) {
            return skillId;
        }

        Object animation = invokeNoArg(event, "getAnimation");
        animation = unwrapOptional(animation);
        if (animation == null) {
            return skill == null ? String.valueOf(event) : skill.toString();
        }

        Object registryName = invokeNoArg(animation, "getRegistryName");
        if (registryName != null) {
            return registryName.toString();
        }

        Object realAnimation = unwrapOptional(invokeNoArg(animation, "getRealAnimation"));
        if (realAnimation != null) {
            Object realRegistryName = invokeNoArg(realAnimation, "getRegistryName");
            if (realRegistryName != null) {
                return realRegistryName.toString();
            }
            return realAnimation.toString();
        }
        return animation.toString();
    }

    /**
     * Configured triggers, plus two built-in judgement-cut ids, each matched against the lowercase
     * trigger.
     */
    private static boolean isForcedFullDrainTrigger(String triggerId) {
        String normalized = normalize(triggerId);
        return ModConfigValues.isFullStaminaDrainTrigger(normalized)
                || normalized.contains("entity.efn.judgementcut_normal")
                || normalized.contains("efn:judgementcut_normal");
    }

    /**
     * Plain substring checks, so any class name containing one of these words qualifies, nested
     * classes included.
     */
    private static boolean isSkillCastLikeEvent(String eventClassName) {
        return (eventClassName != null && !eventClassName.isEmpty()) && (
                eventClassName.contains("SkillCastEvent")
                        || eventClassName.contains("SkillExecuteEvent")
                        || eventClassName.contains("SkillUseEvent")
                        || eventClassName.contains("SkillConsumeEvent")
        );
    }

    private static Object unwrapOptional(Object value) {
        if (value instanceof Optional<?> optional) {
            return optional.orElse(null);
        }
        return value;
    }

    /**
     * Finds public methods only, inherited ones included. Any lookup failure gives null.
     */
    private static Method resolveMethod(Class<?> type, String methodName, Class<?>... parameterTypes) {
        try {
            return type.getMethod(methodName, parameterTypes);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first name and arity match in getMethods order, which the platform does not fix
     * when overloads share an arity.
     */
    private static Method resolveMethod(Class<?> type, String methodName, int parameterCount) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns null for a null target, a missing method or a thrown exception, so callers cannot
     * tell those cases from a method that returned null.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The argument type must match the declared parameter exactly, so a setter declared with
     * another type is skipped quietly.
     */
    private static void invokeOneArgIfPresent(Object target, String methodName, Class<?> argType, Object argValue) {
        if (target == null) {
            return;
        }
        try {
            Method method = target.getClass().getMethod(methodName, argType);
            method.invoke(target, argValue);
        } catch (Throwable ignored) {
            // Method not available on this event.
        }
    }

    private static Object firstNonNull(Object first, Object second) {
        return first != null ? first : second;
    }

    /**
     * Null becomes "", so later contains and startsWith calls never see null.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
