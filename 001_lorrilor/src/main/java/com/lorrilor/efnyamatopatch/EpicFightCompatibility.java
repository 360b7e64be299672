/*
 * Hooks Epic Fight player events through reflection to change stamina for configured Nightfall art
 * skills and to handle a Yamato judgement cut. Forge events attach one callback to each server
 * player's Epic Fight event listener, and every callback runs the four event handlers in a fixed
 * order. A per-tick poll of the player's current animation starts a 600-tick cooldown once the
 * judgement cut animation ends. While that cooldown runs, casts are blocked, stamina is zeroed,
 * and hurt events from the player are cancelled. Each reflective handle is resolved once by
 * ensureInitialized, and attaching or polling does nothing until that succeeds.
 */
package com.lorrilor.efnyamatopatch;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = EFStaminaIntegrationsMod.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EpicFightCompatibility {
	/**
	 * Fixed ID used to register the callback for the skill consume event type; the other event
	 * types get IDs built from their names instead.
	 */
	private static final UUID LISTENER_ID = UUID.fromString("7f0f6cf4-2cc8-4f66-90dd-074af8f5f108");
	private static final String EPIC_FIGHT_MOD_ID = "epicfight";
	/**
	 * Cooldown length added to the m_46467_ value when a judgement cut animation ends; with 20
	 * ticks per second it gives the 30s shown in the action-bar message.
	 */
	private static final long YAMATO_ART_COOLDOWN_TICKS = 600L;
	/**
	 * Minimum gap between two cooldown messages to the same player, so the per-tick poll shows at
	 * most one message every 20 ticks.
	 */
	private static final long COOLDOWN_MESSAGE_INTERVAL_TICKS = 20L;

	/**
	 * initialized is set only after every required handle has been resolved; initAttempted makes a
	 * failed resolve final, so it is never retried.
	 */
	private static volatile boolean initialized;
	private static volatile boolean initAttempted;
	/**
	 * Reflective handles filled in by ensureInitialized; getStamina, setStamina,
	 * setStaminaRegenAwaitTicks and getAnimator may stay null when Epic Fight lacks them.
	 */
	private static java.lang.reflect.Method getPlayerPatchOptionalMethod;
	private static java.lang.reflect.Method getEventListenerMethod;
	private static java.lang.reflect.Field skillConsumeEventTypeField;
	private static Object[] allEventTypes;
	private static java.lang.reflect.Method addEventListenerMethod;
	private static java.lang.reflect.Method getResourceTypeMethod;
	private static java.lang.reflect.Method getSkillMethod;
	private static java.lang.reflect.Method getPlayerPatchMethod;
	private static java.lang.reflect.Method getAmountMethod;
	private static java.lang.reflect.Method setAmountMethod;
	private static java.lang.reflect.Method getSkillRegistryNameMethod;
	private static java.lang.reflect.Method getOriginalMethod;
	private static java.lang.reflect.Method getStaminaMethod;
	private static java.lang.reflect.Method setStaminaMethod;
	private static java.lang.reflect.Method setStaminaRegenAwaitTicksMethod;
	private static java.lang.reflect.Method getAnimatorMethod;
	/**
	 * Resolved lazily from the runtime class of the first animator or animation player seen, then
	 * reused for every later player.
	 */
	private static java.lang.reflect.Method getPlayerForMethod;
	private static java.lang.reflect.Method getAnimationMethod;
	/**
	 * Last tick a drain claimed each dedupe key ("uuid|skillId" or "uuid|full|trigger"); it is
	 * read and written only through claimDrainTick.
	 */
	private static final Map<String, Long> NIGHTFALL_FALLBACK_DRAIN_TICK = new ConcurrentHashMap<>();
	/**
	 * Player UUID to the m_46467_ value at which the Yamato cooldown ends; the entry is removed by
	 * clearExpiredYamatoCooldown once that value is reached.
	 */
	private static final Map<UUID, Long> YAMATO_ART_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
	/**
	 * Tick of the last cooldown message per player, cleared together with the cooldown entry.
	 */
	private static final Map<UUID, Long> YAMATO_LAST_COOLDOWN_MESSAGE = new ConcurrentHashMap<>();
	/**
	 * Players whose judgement cut animation was seen while they were off cooldown; leaving this
	 * set is what starts the cooldown.
	 */
	private static final Set<UUID> ACTIVE_YAMATO_ART_PLAYERS = ConcurrentHashMap.newKeySet();
	/**
	 * Used only so the attach message is logged once per UUID; attachment itself repeats on every
	 * trigger.
	 */
	private static final Set<UUID> ATTACHED_PLAYERS = ConcurrentHashMap.newKeySet();

	/**
	 * Counts calls to handleSkillConsumeEvent, so debug logging covers only the first 15 events
	 * plus every Nightfall event.
	 */
	private static int seenEventCount;

	private EpicFightCompatibility() {
	}

	/**
	 * Join, login, respawn and clone all attach, so the listener is in place on each new player
	 * object.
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

	/**
	 * Runs once per player tick, at END and on the server side only: it re-attaches, drops an
	 * expired cooldown, then polls the animation state.
	 */
	@SubscribeEvent
	public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
		if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) {
			return;
		}
		if (event.player.m_9236_().m_5776_()) {
			return;
		}
		if (event.player instanceof ServerPlayer player) {
			// Re-attaching when f_19797_ is a multiple of 40 covers players whose patch was not
			// yet available on join.
			if (event.player.f_19797_ % 40 == 0) {
				attachIfPresent(player);
			}

			// The expiry check runs before the poll, so a cooldown ending this tick no longer
			// blocks a judgement cut seen in the same tick.
			clearExpiredYamatoCooldown(player);
			processYamatoArtState(player, EFStaminaIntegrationsMod.LOGGER);
		}
	}

	/**
	 * Cancels and zeroes damage dealt by a player who is on cooldown while their judgement cut
	 * animation is still playing.
	 */
	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		Object direct = event.getSource().m_7640_();
		Object attacker = event.getSource().m_7639_();
		Player attackerPlayer = null;
		// A Player from the source's first accessor takes priority; the second is checked only
		// when the first is not a Player.
		if (direct instanceof Player directPlayer) {
			attackerPlayer = directPlayer;
		} else if (attacker instanceof Player player) {
			attackerPlayer = player;
		}

		// The cheap map lookup comes first, so the reflective animation lookup runs only for
		// players on cooldown.
		if (attackerPlayer != null
				&& isOnYamatoCooldown(attackerPlayer)
				&& isYamatoJudgementCutActive(attackerPlayer)) {
			event.setCanceled(true);
			event.setAmount(0.0f);
		}
	}

	/**
	 * Registers handleAnyEvent on the player's Epic Fight event listener for the skill consume
	 * type and for every other event type constant, so all four handlers see all events. Nothing
	 * happens when Epic Fight is not loaded or initialization failed, and any reflective failure
	 * is logged as a warning.
	 */
	private static void attachIfPresent(ServerPlayer player) {
		if (!ModList.get().isLoaded(EPIC_FIGHT_MOD_ID) || !ensureInitialized()) {
			return;
		}
		try {
			// An empty Optional means the player has no Epic Fight patch yet; the 40-tick retry in
			// onPlayerTick attaches later.
			Optional<?> optional = (Optional<?>) getPlayerPatchOptionalMethod.invoke(null, player);
			if (optional.isEmpty()) {
				return;
			}
			Object patch = optional.get();
			Object listener = getEventListenerMethod.invoke(patch);
			Consumer<Object> callback = event -> handleAnyEvent(event, EFStaminaIntegrationsMod.LOGGER);
			Object skillConsumeType = skillConsumeEventTypeField.get(null);
			addEventListenerMethod.invoke(listener, skillConsumeType, LISTENER_ID, callback);

			// The consume type is skipped here because it was already registered above under
			// LISTENER_ID.
			if (allEventTypes != null) {
				for (Object eventType : allEventTypes) {
					if (eventType == null || eventType == skillConsumeType) {
						continue;
					}
					// Name-based UUIDs are deterministic, so each event type gets the same ID on
					// every call for every player.
					UUID id = UUID.nameUUIDFromBytes(("efnyamatopatch:" + eventType).getBytes(StandardCharsets.UTF_8));
					addEventListenerMethod.invoke(listener, eventType, id, callback);
				}
			}
			// add returns false for a UUID already seen, so later re-attaches stay silent.
			if (ATTACHED_PLAYERS.add(player.m_20148_())) {
				EFStaminaIntegrationsMod.LOGGER.info("[EFN_YAMATO_PATCH_ATTACH] Attached Epic Fight listener for {}",
					player.m_36316_().getName());
			}
		} catch (Throwable t) {
			EFStaminaIntegrationsMod.LOGGER.warn("[EFN_YAMATO_PATCH_ATTACH_FAIL] Failed to attach Epic Fight stamina listener", t);
		}
	}

	/**
	 * Order matters: the cast block runs before the drains, the forced full drain runs before the
	 * consume-amount change, and the Nightfall path last; every handler catches its own failures,
	 * so one failure does not stop the next.
	 */
	private static void handleAnyEvent(Object event, Logger logger) {
		enforceYamatoCooldownOnCast(event, logger);
		handleForcedYamatoFullDrain(event, logger);
		handleSkillConsumeEvent(event, logger);
		handleNightfallFallbackEvent(event, logger);
	}

	/**
	 * Blocks a Yamato art cast while the casting player's cooldown runs, by setting whichever of
	 * the three cancel flags the event class exposes.
	 */
	private static void enforceYamatoCooldownOnCast(Object event, Logger logger) {
		try {
			String className = event.getClass().getName();
			if (!className.contains("SkillCastEvent")) {
				return;
			}

			Object skillContainer = invokeNoArg(event, "getSkillContainer");
			if (skillContainer == null) {
				skillContainer = invokeNoArg(event, "getContainer");
			}
			Object skillObj = resolveSkillFromEvent(event, skillContainer);
			String skillId = resolveSkillIdFromSkill(skillObj);
			// A missing skill id becomes "", which matches neither test, so unknown skills are
			// never blocked.
			String normalizedSkillId = skillId == null ? "" : skillId.trim().toLowerCase(Locale.ROOT);
			boolean isYamatoArt = normalizedSkillId.startsWith("efn:yamato_dmc4_in_sheath")
					|| normalizedSkillId.contains("judgementcut_normal");
			if (!isYamatoArt) {
				return;
			}

			Object playerPatch = invokeNoArg(event, "getPlayerPatch");
			if (playerPatch == null && skillContainer != null) {
				playerPatch = invokeNoArg(skillContainer, "getExecutor");
			}
			if (playerPatch == null) {
				return;
			}

			Object original = getOriginalMethod.invoke(playerPatch);
			if (!(original instanceof Player player)) {
				return;
			}
			if (!isOnYamatoCooldown(player)) {
				return;
			}

			// Each setter is tried on its own and silently skipped when absent, since the event
			// class may offer any of them.
			invokeOneArgIfPresent(event, "setStateExecutable", boolean.class, false);
			invokeOneArgIfPresent(event, "setCanceled", boolean.class, true);
			invokeOneArgIfPresent(event, "setExecutable", boolean.class, false);
			if (ModConfigValues.debugLogStaminaEvents) {
				logger.info("[EF Stamina Debug] player='{}' skill='{}' mode=yamato_cooldown_block",
						player.m_36316_().getName(),
						skillId);
			}
		} catch (Throwable t) {
			logger.debug("Failed enforceYamatoCooldownOnCast", t);
		}
	}

	/**
	 * Zeroes stamina for any event whose trigger is a configured full-drain trigger or contains
	 * "judgementcut_normal"; the per-tick dedupe inside drainAllStaminaFromPatch stops repeats
	 * from the other handlers in the same tick.
	 */
	private static void handleForcedYamatoFullDrain(Object event, Logger logger) {
		try {
			Object skillContainer = invokeNoArg(event, "getSkillContainer");
			if (skillContainer == null) {
				skillContainer = invokeNoArg(event, "getContainer");
			}
			Object skillObj = resolveSkillFromEvent(event, skillContainer);
			String skillId = resolveSkillIdFromSkill(skillObj);
			String trigger = resolveTriggerId(event, skillObj, skillId);
			String normalizedTrigger = trigger == null ? "" : trigger.trim().toLowerCase(Locale.ROOT);
			// The trigger falls back from skill id to animation names, so events without a skill
			// can still match.
			boolean forceFullByTrigger = isForcedFullDrainTrigger(trigger)
					|| normalizedTrigger.contains("judgementcut_normal");
			if (!forceFullByTrigger) {
				return;
			}

			Object playerPatch = invokeNoArg(event, "getPlayerPatch");
			if (playerPatch == null && skillContainer != null) {
				playerPatch = invokeNoArg(skillContainer, "getExecutor");
			}
			if (playerPatch == null) {
				return;
			}
			if (drainAllStaminaFromPatch(playerPatch, trigger, logger) && ModConfigValues.debugLogStaminaEvents) {
				logger.info("[EF Stamina Debug] trigger='{}' mode=forced_full_drain", trigger);
			}
		} catch (Throwable t) {
			logger.debug("Failed forced Yamato full drain", t);
		}
	}

	/**
	 * Adds the configured Nightfall extra cost to a stamina consume event, or, when the resource
	 * is not stamina, drains that extra straight from the patch. For event classes without
	 * getResourceType the invoke throws, and the catch ends the handler with a debug log.
	 */
	private static void handleSkillConsumeEvent(Object event, Logger logger) {
		try {
			seenEventCount++;
			Object type = getResourceTypeMethod.invoke(event);
			String skillId = resolveSkillId(event);
			String mainHandItemId = resolveMainHandItemId(event);
			boolean nightfallSkill = ModConfigValues.isNightfallArtSkill(skillId);
			double extraCost = nightfallSkill && ModConfigValues.nightfallArtsStaminaEnabled
					? ModConfigValues.nightfallArtsExtraStaminaCost
					: 0.0D;
			if (ModConfigValues.debugLogStaminaEvents && (seenEventCount <= 15 || nightfallSkill)) {
				logger.info("[EF Stamina Debug] seen={} skill='{}' resource='{}' nightfallArt={} extra={}",
						seenEventCount,
						skillId,
						type,
						nightfallSkill,
						extraCost);
			}

			// Example: base 4.0 with extra 2.5 becomes 6.5; if the dedupe key was already claimed
			// this tick, the amount stays 4.0.
			if (isStaminaResource(type)) {
				float original = ((Number) getAmountMethod.invoke(event)).floatValue();
				// The extra cost is charged once a tick per skill: when a flat drain already took it,
				// the event keeps its own amount.
				if (extraCost != 0.0D && !claimExtraCostDrainTick(event, skillId)) {
					extraCost = 0.0D;
				}
				// Clamped at zero, so a negative configured extra can lower the cost but never
				// make it negative.
				float modified = (float) Math.max(0.0D, original + extraCost);
				setAmountMethod.invoke(event, modified);
				if (ModConfigValues.debugLogStaminaEvents) {
					logger.info("[EF Stamina Debug] skill='{}' weapon='{}' base={} nightfallArt={} extra={} final={} mode=event_stamina",
							skillId,
							mainHandItemId,
							original,
							nightfallSkill,
							extraCost,
							modified);
				}
				return;
			}

			// Fallback when the resource type is not stamina: drain directly from the player patch.
			if (nightfallSkill && ModConfigValues.nightfallArtsStaminaEnabled) {
				float fallbackDrain = (float) Math.max(0.0D, extraCost);
				if (fallbackDrain > 0.0F && drainStaminaFallback(event, skillId, fallbackDrain, logger) && ModConfigValues.debugLogStaminaEvents) {
					logger.info("[EF Stamina Debug] skill='{}' weapon='{}' nightfallArt=true fallbackDrain={} mode=fallback_direct",
							skillId,
							mainHandItemId,
							fallbackDrain);
				}
			}
		} catch (Throwable t) {
			logger.debug("Failed to process Epic Fight skill consume event", t);
		}
	}

	/**
	 * Flat Nightfall drain for cast-like events. Full-drain triggers take precedence and return
	 * early. This path, drainStaminaFallback and the stamina amount of a consume event share the
	 * "uuid|skillId" dedupe key, so the extra cost lands at most once per tick per skill between
	 * them.
	 */
	private static void handleNightfallFallbackEvent(Object event, Logger logger) {
		try {
			String className = event.getClass().getName();
			if (!isSkillCastLikeEvent(className)) {
				return;
			}

			Object skillContainer = invokeNoArg(event, "getSkillContainer");
			if (skillContainer == null) {
				skillContainer = invokeNoArg(event, "getContainer");
			}
			Object skill = resolveSkillFromEvent(event, skillContainer);
			String skillId = resolveSkillIdFromSkill(skill);
			if (!ModConfigValues.isNightfallArtSkill(skillId) || !ModConfigValues.nightfallArtsStaminaEnabled) {
				return;
			}

			Object playerPatch = invokeNoArg(event, "getPlayerPatch");
			if (playerPatch == null && skillContainer != null) {
				playerPatch = invokeNoArg(skillContainer, "getExecutor");
			}
			if (playerPatch == null) {
				return;
			}

			String triggerId = resolveTriggerId(event, skill, skillId);
			if (ModConfigValues.isFullStaminaDrainTrigger(triggerId)) {
				if (drainAllStaminaFromPatch(playerPatch, triggerId, logger) && ModConfigValues.debugLogStaminaEvents) {
					logger.info("[EF Stamina Debug] trigger='{}' mode=full_drain", triggerId);
				}
				return;
			}

			float amount = (float) Math.max(0.0D, ModConfigValues.nightfallArtsExtraStaminaCost);
			if (amount <= 0.0F) {
				return;
			}

			if (drainStaminaFromPatch(playerPatch, skillId, amount, logger) && ModConfigValues.debugLogStaminaEvents) {
				logger.info("[EF Stamina Debug] skill='{}' fallbackDrain={} mode=eventtype_fallback", skillId, amount);
			}
		} catch (Throwable t) {
			logger.debug("Failed to process Nightfall fallback event", t);
		}
	}

	/**
	 * Matches by substring of the class name, so renamed or nested classes that keep these words
	 * still count.
	 */
	private static boolean isSkillCastLikeEvent(String className) {
		if (className == null || className.isEmpty()) {
			return false;
		}
		return className.contains("SkillCastEvent")
				|| className.contains("SkillExecuteEvent")
				|| className.contains("SkillUseEvent")
				|| className.contains("SkillConsumeEvent");
	}

	/**
	 * Asks the event for its skill first and falls back to the container; returns null when
	 * neither has one.
	 */
	private static Object resolveSkillFromEvent(Object event, Object skillContainer) {
		Object skill = invokeNoArg(event, "getSkill");
		if (skill != null) {
			return skill;
		}
		return skillContainer == null ? null : invokeNoArg(skillContainer, "getSkill");
	}

	/**
	 * Returns "" rather than null, so callers can trim and compare without null checks.
	 */
	private static String resolveSkillIdFromSkill(Object skill) {
		if (skill == null) {
			return "";
		}
		Object regName = invokeNoArg(skill, "getRegistryName");
		return regName == null ? "" : regName.toString();
	}

	/**
	 * Order of preference: a non-blank skill id, the animation's registry name, the real
	 * animation's registry name or text, the animation's text, then the skill's or event's text;
	 * so the result is never null.
	 */
	private static String resolveTriggerId(Object event, Object skill, String skillId) {
		if (skillId != null && !skillId.isBlank()) {
			return skillId;
		}
		Object animation = invokeNoArg(event, "getAnimation");
		if (animation != null) {
			Object reg = invokeNoArg(animation, "getRegistryName");
			if (reg != null) {
				return reg.toString();
			}
			Object real = invokeNoArg(animation, "getRealAnimation");
			if (real != null) {
				Object realReg = invokeNoArg(real, "getRegistryName");
				return realReg == null ? real.toString() : realReg.toString();
			}
			return animation.toString();
		}
		return skill == null ? String.valueOf(event) : skill.toString();
	}

	/**
	 * Blank triggers never match; otherwise the configured list is checked before the built-in
	 * judgement cut substrings, after trimming and lowercasing.
	 */
	private static boolean isForcedFullDrainTrigger(String triggerId) {
		if (triggerId == null || triggerId.isBlank()) {
			return false;
		}
		if (ModConfigValues.isFullStaminaDrainTrigger(triggerId)) {
			return true;
		}
		String normalized = triggerId.trim().toLowerCase(Locale.ROOT);
		return normalized.contains("entity.efn.judgementcut_normal")
				|| normalized.contains("efn:judgementcut_normal");
	}

	/**
	 * Example: "stamina " and "X.STAMINA" match, while "STAMINA_X" does not.
	 */
	private static boolean isStaminaResource(Object type) {
		if (type == null) {
			return false;
		}
		String normalized = type.toString().trim().toUpperCase(Locale.ROOT);
		return normalized.equals("STAMINA") || normalized.endsWith(".STAMINA");
	}

	/**
	 * Uses the handles cached for the consume event class, so any other event class makes the
	 * invoke throw and returns "".
	 */
	private static String resolveSkillId(Object event) {
		try {
			Object skill = getSkillMethod.invoke(event);
			if (skill == null) {
				return "";
			}
			Object registryName = getSkillRegistryNameMethod.invoke(skill);
			if (registryName == null) {
				return "";
			}
			return registryName.toString();
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * Returns the registry key of the casting player's main-hand item for debug logs, or "" when
	 * there is no player, no item or any failure.
	 */
	private static String resolveMainHandItemId(Object event) {
		try {
			Object playerPatch = getPlayerPatchMethod.invoke(event);
			if (playerPatch == null) {
				return "";
			}
			Object original = getOriginalMethod.invoke(playerPatch);
			if (!(original instanceof Player player)) {
				return "";
			}
			ItemStack stack = player.m_21205_();
			if (stack.m_41619_()) {
				return "";
			}
			Item item = stack.m_41720_();
			if (item == null) {
				return "";
			}
			ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
			return key == null ? "" : key.toString();
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * Double-checked resolve of every reflective handle: the fast path reads the volatile flags,
	 * and the synchronized block ensures only one thread performs the single attempt.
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
			// Set before the attempt, so a failure leaves initialized false and every later call
			// returns false without retrying.
			initAttempted = true;
			try {
				Class<?> epicFightCapabilities = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
				getPlayerPatchOptionalMethod = epicFightCapabilities.getMethod("getPlayerPatchAsOptional", Entity.class);

				Class<?> playerPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch");
				getEventListenerMethod = playerPatchClass.getMethod("getEventListener");

				Class<?> eventTypeClass = Class.forName("yesman.epicfight.world.entity.eventlistener.PlayerEventListener$EventType");
				skillConsumeEventTypeField = eventTypeClass.getField("SKILL_CONSUME_EVENT");
				// All constants of the event type enum, registered in addition to
				// SKILL_CONSUME_EVENT when attaching.
				allEventTypes = eventTypeClass.getEnumConstants();

				Class<?> playerEventListenerClass = Class.forName("yesman.epicfight.world.entity.eventlistener.PlayerEventListener");
				addEventListenerMethod = playerEventListenerClass.getMethod(
						"addEventListener",
						eventTypeClass,
						UUID.class,
						Consumer.class);

				Class<?> skillConsumeEventClass = Class.forName("yesman.epicfight.world.entity.eventlistener.SkillConsumeEvent");
				getResourceTypeMethod = skillConsumeEventClass.getMethod("getResourceType");
				getSkillMethod = skillConsumeEventClass.getMethod("getSkill");
				getPlayerPatchMethod = skillConsumeEventClass.getMethod("getPlayerPatch");
				getAmountMethod = skillConsumeEventClass.getMethod("getAmount");
				setAmountMethod = skillConsumeEventClass.getMethod("setAmount", float.class);

				Class<?> skillClass = Class.forName("yesman.epicfight.skill.Skill");
				getSkillRegistryNameMethod = skillClass.getMethod("getRegistryName");
				getOriginalMethod = playerPatchClass.getMethod("getOriginal");
				// Missing stamina accessors do not fail initialization; the consume-event amount
				// change still works without them.
				try {
					getStaminaMethod = playerPatchClass.getMethod("getStamina");
					setStaminaMethod = playerPatchClass.getMethod("setStamina", float.class);
					setStaminaRegenAwaitTicksMethod = playerPatchClass.getMethod("setStaminaRegenAwaitTicks", int.class);
				} catch (NoSuchMethodException ignored) {
					// No direct stamina accessors; keep the event hook active.
					getStaminaMethod = null;
					setStaminaMethod = null;
					setStaminaRegenAwaitTicksMethod = null;
				}
				// Without getAnimator the animation poll and the hurt check return early.
				try {
					getAnimatorMethod = playerPatchClass.getMethod("getAnimator");
				} catch (NoSuchMethodException ignored) {
					getAnimatorMethod = null;
				}

				initialized = true;
				return true;
			} catch (Throwable t) {
				EFStaminaIntegrationsMod.LOGGER.warn(
						"[EFN_YAMATO_PATCH_INIT_FAIL] Epic Fight compatibility initialization failed. Nightfall stamina hook disabled.",
						t);
				return false;
			}
		}
	}

	/**
	 * Resolves the player patch from a consume event and drains through drainStaminaFromPatch,
	 * sharing its dedupe key; false when the accessors are missing or the event has no patch.
	 */
	private static boolean drainStaminaFallback(Object event, String skillId, float drainAmount, Logger logger) {
		if (getStaminaMethod == null || setStaminaMethod == null) {
			return false;
		}
		try {
			Object playerPatch = getPlayerPatchMethod.invoke(event);
			if (playerPatch == null) {
				return false;
			}
			return drainStaminaFromPatch(playerPatch, skillId, drainAmount, logger);
		} catch (Throwable t) {
			logger.debug("Failed Nightfall fallback stamina drain", t);
			return false;
		}
	}

	/**
	 * Records this tick under the "uuid|skillId" dedupe key of the event's player. Returns false
	 * when a drain already recorded it this tick.
	 */
	private static boolean claimExtraCostDrainTick(Object event, String skillId) throws ReflectiveOperationException {
		Object playerPatch = getPlayerPatchMethod.invoke(event);
		Object original = playerPatch == null ? null : getOriginalMethod.invoke(playerPatch);
		if (!(original instanceof Player player)) {
			return true;
		}
		return claimDrainTick(player, player.m_20148_() + "|" + skillId);
	}

	/**
	 * put records this tick before the check. A second claim of the same key in the same tick
	 * returns false, even though several handlers see each event.
	 */
	private static boolean claimDrainTick(Player player, String dedupeKey) {
		// Example: the first claim at tick 1000 finds no previous value and succeeds; a second
		// claim at 1000 finds 1000 and fails; a claim at 1001 succeeds again.
		long gameTime = player.m_9236_().m_46467_();
		Long previous = NIGHTFALL_FALLBACK_DRAIN_TICK.put(dedupeKey, gameTime);
		return previous == null || previous != gameTime;
	}

	/**
	 * Subtracts a flat amount under the "uuid|skillId" key, clamped at zero: current 5.0 minus 8.0
	 * leaves 0.0. Returns true only when stamina was written.
	 */
	private static boolean drainStaminaFromPatch(Object playerPatch, String skillId, float drainAmount, Logger logger) {
		try {
			Object original = getOriginalMethod.invoke(playerPatch);
			if (!(original instanceof Player player)) {
				return false;
			}
			String dedupeKey = player.m_20148_() + "|" + skillId;
			if (!claimDrainTick(player, dedupeKey)) {
				return false;
			}

			float current = ((Number) getStaminaMethod.invoke(playerPatch)).floatValue();
			float updated = Math.max(0.0F, current - drainAmount);
			setStaminaMethod.invoke(playerPatch, updated);
			return true;
		} catch (Throwable t) {
			logger.debug("Failed drainStaminaFromPatch", t);
			return false;
		}
	}

	/**
	 * Sets stamina to 0 at most once per tick per "uuid|full|trigger" key, and delays regeneration
	 * by 60 when the regen setter exists.
	 */
	private static boolean drainAllStaminaFromPatch(Object playerPatch, String trigger, Logger logger) {
		try {
			if (getStaminaMethod == null || setStaminaMethod == null) {
				return false;
			}
			Object original = getOriginalMethod.invoke(playerPatch);
			if (!(original instanceof Player player)) {
				return false;
			}

			// The "full" part keeps full drains separate from the flat-drain keys, so a flat drain
			// does not block a full drain for the same id.
			String dedupeKey = player.m_20148_() + "|full|" + trigger;
			if (!claimDrainTick(player, dedupeKey)) {
				return false;
			}

			setStaminaMethod.invoke(playerPatch, 0.0F);
			if (setStaminaRegenAwaitTicksMethod != null) {
				setStaminaRegenAwaitTicksMethod.invoke(playerPatch, 60);
			}
			return true;
		} catch (Throwable t) {
			logger.debug("Failed drainAllStaminaFromPatch", t);
			return false;
		}
	}

	/**
	 * Per-tick poll of the player's current animation: the first tick of a judgement cut drains
	 * all stamina once, leaving the animation starts the cooldown, and the animation seen during
	 * cooldown zeroes stamina every tick and shows the remaining time.
	 */
	private static void processYamatoArtState(ServerPlayer player, Logger logger) {
		try {
			if (!ensureInitialized() || getAnimatorMethod == null || getPlayerPatchOptionalMethod == null) {
				return;
			}
			Optional<?> optional = (Optional<?>) getPlayerPatchOptionalMethod.invoke(null, player);
			if (optional.isEmpty()) {
				return;
			}
			Object patch = optional.get();
			Object animator = getAnimatorMethod.invoke(patch);
			if (animator == null) {
				return;
			}
			if (getPlayerForMethod == null) {
				for (java.lang.reflect.Method m : animator.getClass().getMethods()) {
					if ("getPlayerFor".equals(m.getName()) && m.getParameterCount() == 1) {
						getPlayerForMethod = m;
						break;
					}
				}
			}
			if (getPlayerForMethod == null) {
				return;
			}

			// getPlayerFor is called with a single null argument, and its result is the animation
			// player whose animation is read.
			Object animationPlayer = getPlayerForMethod.invoke(animator, new Object[] { null });
			if (animationPlayer == null) {
				return;
			}

			if (getAnimationMethod == null) {
				getAnimationMethod = animationPlayer.getClass().getMethod("getAnimation");
			}
			String animationId = resolveAnimationId(animationPlayer);
			// All three substring checks run on the lowercased id from resolveAnimationId; this is
			// the same test as in isYamatoJudgementCutActive.
			boolean isYamatoJudgement = !animationId.isEmpty()
					&& (animationId.contains("judgementcut_normal")
					|| animationId.contains("yamato_judgement")
					|| (animationId.contains("yamato") && animationId.contains("judgement")));

			UUID playerId = player.m_20148_();
			boolean wasActive = ACTIVE_YAMATO_ART_PLAYERS.contains(playerId);
			// Only a player in the active set gets a cooldown, so it starts once, on the first
			// tick after the animation ends.
			if (!isYamatoJudgement) {
				if (wasActive) {
					ACTIVE_YAMATO_ART_PLAYERS.remove(playerId);
					YAMATO_ART_COOLDOWN_UNTIL.put(playerId, player.m_9236_().m_46467_() + YAMATO_ART_COOLDOWN_TICKS);
					if (ModConfigValues.debugLogStaminaEvents) {
						logger.info("[EF Stamina Debug] player='{}' mode=yamato_cooldown_set_on_end ticks={}",
								player.m_36316_().getName(),
								YAMATO_ART_COOLDOWN_TICKS);
					}
				}
				return;
			}

			// Returns before adding to the active set, so an animation played during cooldown
			// never starts a new cooldown when it ends.
			if (isOnYamatoCooldown(player)) {
				drainAllStaminaFromPatch(patch, "yamato_cooldown_active", logger);
				sendYamatoCooldownMessage(player);
				return;
			}

			// add is true only on the first tick of the animation, so the full drain runs once per
			// cast.
			if (ACTIVE_YAMATO_ART_PLAYERS.add(playerId)) {
				if (drainAllStaminaFromPatch(patch, animationId, logger) && ModConfigValues.debugLogStaminaEvents) {
					logger.info("[EF Stamina Debug] animation='{}' mode=animation_poll_full_drain", animationId);
				}
			}
		} catch (Throwable t) {
			logger.debug("Failed processYamatoArtState", t);
		}
	}

	/**
	 * Once the stored end tick is reached, the cooldown and message timestamps are both removed,
	 * so the next cooldown messages at once.
	 */
	private static void clearExpiredYamatoCooldown(ServerPlayer player) {
		Long until = YAMATO_ART_COOLDOWN_UNTIL.get(player.m_20148_());
		if (until != null && player.m_9236_().m_46467_() >= until) {
			YAMATO_ART_COOLDOWN_UNTIL.remove(player.m_20148_());
			YAMATO_LAST_COOLDOWN_MESSAGE.remove(player.m_20148_());
		}
	}

	/**
	 * Expiry is exclusive: with an end of 1600, tick 1599 is on cooldown and tick 1600 is not.
	 */
	private static boolean isOnYamatoCooldown(Player player) {
		Long until = YAMATO_ART_COOLDOWN_UNTIL.get(player.m_20148_());
		if (until == null) {
			return false;
		}
		return player.m_9236_().m_46467_() < until;
	}

	/**
	 * Shows the remaining cooldown in the action bar, at most once per
	 * COOLDOWN_MESSAGE_INTERVAL_TICKS.
	 */
	private static void sendYamatoCooldownMessage(ServerPlayer player) {
		Long until = YAMATO_ART_COOLDOWN_UNTIL.get(player.m_20148_());
		if (until == null) {
			return;
		}
		long now = player.m_9236_().m_46467_();
		Long lastMessage = YAMATO_LAST_COOLDOWN_MESSAGE.get(player.m_20148_());
		if (lastMessage != null && now - lastMessage < COOLDOWN_MESSAGE_INTERVAL_TICKS) {
			return;
		}
		long remainingTicks = Math.max(0L, until - now);
		// Rounds up to whole seconds: 599 ticks give 30s, 1 tick gives 1s, and 0 gives 0s.
		long remainingSeconds = (remainingTicks + 19L) / 20L;
		player.m_5661_(Component.m_237113_("Yamato judgementcut cooldown: " + remainingSeconds + "s remaining"), true);
		YAMATO_LAST_COOLDOWN_MESSAGE.put(player.m_20148_(), now);
	}

	/**
	 * Same animation lookup as processYamatoArtState, but without changing state; any failure or
	 * missing handle returns false, so damage is then not cancelled.
	 */
	private static boolean isYamatoJudgementCutActive(Player player) {
		try {
			if (!ensureInitialized() || getPlayerPatchOptionalMethod == null || getAnimatorMethod == null) {
				return false;
			}
			Optional<?> optional = (Optional<?>) getPlayerPatchOptionalMethod.invoke(null, player);
			if (optional.isEmpty()) {
				return false;
			}
			Object patch = optional.get();
			Object animator = getAnimatorMethod.invoke(patch);
			if (animator == null) {
				return false;
			}
			if (getPlayerForMethod == null) {
				for (java.lang.reflect.Method m : animator.getClass().getMethods()) {
					if ("getPlayerFor".equals(m.getName()) && m.getParameterCount() == 1) {
						getPlayerForMethod = m;
						break;
					}
				}
			}
			if (getPlayerForMethod == null) {
				return false;
			}
			Object animationPlayer = getPlayerForMethod.invoke(animator, new Object[] { null });
			if (animationPlayer == null) {
				return false;
			}
			String animationId = resolveAnimationId(animationPlayer);
			if (animationId.isEmpty()) {
				return false;
			}
			return animationId.contains("judgementcut_normal")
					|| animationId.contains("yamato_judgement")
					|| (animationId.contains("yamato") && animationId.contains("judgement"));
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Prefers the real animation over the wrapper and unwraps either from an Optional; an empty
	 * Optional or any failure gives "".
	 */
	private static String resolveAnimationId(Object animationPlayer) {
		try {
			if (animationPlayer == null) {
				return "";
			}
			if (getAnimationMethod == null) {
				getAnimationMethod = animationPlayer.getClass().getMethod("getAnimation");
			}
			Object animationRef = getAnimationMethod.invoke(animationPlayer);
			Object animation = unwrapOptional(animationRef);
			if (animation == null) {
				return "";
			}

			// invokeNoArg returns null when getRealAnimation is absent, and the wrapper's own text
			// is then used.
			Object real = invokeNoArg(animation, "getRealAnimation");
			real = unwrapOptional(real);
			Object chosen = real != null ? real : animation;
			return String.valueOf(chosen).toLowerCase(Locale.ROOT);
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * Non-Optional values pass through unchanged, and an empty Optional becomes null.
	 */
	private static Object unwrapOptional(Object value) {
		if (value instanceof Optional<?> optional) {
			return optional.orElse(null);
		}
		return value;
	}

	/**
	 * Looks up only public methods of the runtime class and returns null on any failure, so
	 * callers cannot tell a missing method from a null result.
	 */
	private static Object invokeNoArg(Object target, String methodName) {
		if (target == null) {
			return null;
		}
		try {
			java.lang.reflect.Method method = target.getClass().getMethod(methodName);
			return method.invoke(target);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Any lookup or invoke failure is ignored, so this call never throws.
	 */
	private static void invokeOneArgIfPresent(Object target, String methodName, Class<?> argType, Object value) {
		if (target == null) {
			return;
		}
		try {
			java.lang.reflect.Method method = target.getClass().getMethod(methodName, argType);
			method.invoke(target, value);
		} catch (Throwable ignored) {
		}
	}
}
