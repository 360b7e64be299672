/*
 * Holds the mod's common config. It is a Forge spec built from static values, plus public static
 * fields that onLoad refreshes whenever a config event for this spec arrives. Other code reads
 * those fields and calls isNightfallArtSkill and isFullStaminaDrainTrigger, which trim and
 * lowercase an id before matching. Skill selectors come from two sources, a string list and a
 * free-text string, which are parsed, validated and unioned; if neither yields anything, the
 * built-in default set is used. A selector is either a full id or a namespace wildcard such as
 * efn:*.
 */
package com.lorrilor.efnyamatopatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = EFStaminaIntegrationsMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModConfigValues {
    /**
     * Namespace part of a wildcard selector: one or more lowercase letters, digits, underscores,
     * dots or hyphens; for example ':*' leaves an empty namespace, which this rejects.
     */
    private static final String NAMESPACE_PATTERN = "^[a-z0-9_.-]+$";
    private static final Set<String> DEFAULT_NIGHTFALL_ARTS = Set.of(
            "efn:yamato_dmc4_in_sheath",
            "efn:yamato"
    );
    /**
     * Checked only by isFullStaminaDrainTrigger and never merged with configured selectors; it
     * holds both the entity.-prefixed form and the colon form of each id.
     */
    private static final Set<String> FULL_STAMINA_DRAIN_TRIGGERS = Set.of(
            "entity.efn.judgementcut_normal",
            "efn:judgementcut_normal",
            "entity.efn.yamato_dmc4_in_sheath",
            "efn:yamato_dmc4_in_sheath"
    );

    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.BooleanValue NIGHTFALL_ARTS_STAMINA_ENABLED_VALUE = BUILDER
            .comment("Enable additional stamina drain for Epic Fight Nightfall arts skills.")
            .define("nightfallArtsStaminaEnabled", true);

    private static final ForgeConfigSpec.DoubleValue NIGHTFALL_ARTS_EXTRA_STAMINA_COST_VALUE = BUILDER
            .comment(
                    "Extra stamina added to the normal Epic Fight stamina cost for Nightfall arts skills.",
                    "Final cost for Nightfall arts = base Epic Fight stamina + this extra value."
            )
            .defineInRange("nightfallArtsExtraStaminaCost", 6.0D, 0.0D, 100.0D);

    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> NIGHTFALL_ARTS_SKILL_IDS_VALUE = BUILDER
            .comment(
                    "Nightfall arts skill IDs.",
                    "Supports exact IDs and namespace wildcard entries like efn:*."
            )
            .defineListAllowEmpty(
                    "nightfallArtsSkillIds",
                    new ArrayList<>(DEFAULT_NIGHTFALL_ARTS),
                    obj -> obj instanceof String value && isValidIdentifierOrWildcard(value.trim().toLowerCase(Locale.ROOT))
            );

    /**
     * Free-text companion to the list above; the String overload of parseSelectors parses it, and
     * its result is unioned with the list's.
     */
    private static final ForgeConfigSpec.ConfigValue<String> NIGHTFALL_ARTS_SKILL_IDS_EDITABLE_VALUE = BUILDER
            .comment("In-game editable skill IDs. Split entries with comma, semicolon, or newline.")
            .define("nightfallArtsSkillIdsEditable", "");

    private static final ForgeConfigSpec.BooleanValue DEBUG_LOG_STAMINA_EVENTS_VALUE = BUILDER
            .comment("Enable debug logs for Nightfall arts stamina handling.")
            .define("debugLogStaminaEvents", false);

    /**
     * Must stay after every define call, because build freezes whatever BUILDER holds at this
     * point in static initialization.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * These mirror the spec defaults so callers get usable values before onLoad runs; onLoad
     * replaces them wholesale, and the selector set is always an immutable set.
     */
    public static boolean nightfallArtsStaminaEnabled = true;
    public static double nightfallArtsExtraStaminaCost = 6.0D;
    public static Set<String> nightfallArtsSkillIds = DEFAULT_NIGHTFALL_ARTS;
    public static boolean debugLogStaminaEvents = false;

    private ModConfigValues() {
    }

    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        // The handler takes the base ModConfigEvent, so loads and reloads both refresh the fields;
        // events for any other spec are ignored.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }

        nightfallArtsStaminaEnabled = NIGHTFALL_ARTS_STAMINA_ENABLED_VALUE.get();
        nightfallArtsExtraStaminaCost = NIGHTFALL_ARTS_EXTRA_STAMINA_COST_VALUE.get();
        // Example: an empty list plus the text 'efn:*; other:*' gives {efn:*, other:*}.
        nightfallArtsSkillIds = mergeSelectors(
                parseSelectors(NIGHTFALL_ARTS_SKILL_IDS_VALUE.get()),
                parseSelectors(NIGHTFALL_ARTS_SKILL_IDS_EDITABLE_VALUE.get())
        );
        debugLogStaminaEvents = DEBUG_LOG_STAMINA_EVENTS_VALUE.get();

        // Logs only the selector count, not the selectors themselves.
        EFStaminaIntegrationsMod.LOGGER.info(
                "[EFN_YAMATO_PATCH_CONFIG] enabled={} extraCost={} selectors={} debug={}",
                nightfallArtsStaminaEnabled,
                nightfallArtsExtraStaminaCost,
                nightfallArtsSkillIds.size(),
                debugLogStaminaEvents
        );
    }

    /**
     * Null or blank ids never match; otherwise it tries, in order, the hard-coded matches, an
     * exact selector, then a wildcard derived from the parsed id.
     */
    public static boolean isNightfallArtSkill(final String skillId) {
        if (skillId == null || skillId.isBlank()) {
            return false;
        }

        String normalized = skillId.trim().toLowerCase(Locale.ROOT);
        // Built-in Yamato arts always count, regardless of the configured selectors
        if (normalized.startsWith("efn:yamato_dmc4_in_sheath") || normalized.contains("judgementcut_normal")) {
            return true;
        }
        // Exact lookup works because every stored selector was trimmed and lowercased the same way
        // as the input.
        if (nightfallArtsSkillIds.contains(normalized)) {
            return true;
        }

        // Fall back to a namespace wildcard selector such as "efn:*"
        ResourceLocation parsed = ResourceLocation.m_135820_(normalized);
        // A null result from ResourceLocation.m_135820_ means no wildcard can match, so the method
        // returns false.
        return parsed != null && nightfallArtsSkillIds.contains(parsed.m_135827_() + ":*");
    }

    /**
     * For example, 'Entity.EFN.Yamato_DMC4_In_Sheath' lowercases to a listed entry and matches on
     * the first lookup.
     */
    public static boolean isFullStaminaDrainTrigger(final String triggerId) {
        if (triggerId == null || triggerId.isBlank()) {
            return false;
        }

        String normalized = triggerId.trim().toLowerCase(Locale.ROOT);
        if (FULL_STAMINA_DRAIN_TRIGGERS.contains(normalized)) {
            return true;
        }
        if (normalized.startsWith("entity.")) {
            // "entity.ns.path" -> "ns:path"
            String converted = normalized.substring("entity.".length()).replace('.', ':');
            // Every dot is converted, including any in the path: 'entity.efn:judgementcut_normal'
            // becomes 'efn:judgementcut_normal' and matches, while 'entity.efn.a.b' becomes
            // 'efn:a:b'.
            return FULL_STAMINA_DRAIN_TRIGGERS.contains(converted);
        }
        return false;
    }

    private static Set<String> parseSelectors(final List<? extends String> entries) {
        Set<String> result = new HashSet<>();
        for (String entry : entries) {
            // Null entries are skipped rather than failing the whole load; invalid entries are
            // dropped silently below.
            if (entry == null) {
                continue;
            }

            String normalized = entry.trim().toLowerCase(Locale.ROOT);
            if (isValidIdentifierOrWildcard(normalized)) {
                result.add(normalized);
            }
        }
        // Set.copyOf returns an unmodifiable set, so readers of the published selectors cannot
        // alter them.
        return Set.copyOf(result);
    }

    private static Set<String> parseSelectors(final String rawEntries) {
        if (rawEntries == null || rawEntries.isBlank()) {
            return Set.of();
        }

        Set<String> result = new HashSet<>();
        // A run of separators counts as one split, so 'efn:*;;\nfoo:*' yields two pieces; a
        // leading separator yields an empty first piece, which validation drops.
        String[] entries = rawEntries.split("[,;\\r\\n]+");
        for (String rawEntry : entries) {
            String normalized = rawEntry.trim().toLowerCase(Locale.ROOT);
            if (isValidIdentifierOrWildcard(normalized)) {
                result.add(normalized);
            }
        }
        return Set.copyOf(result);
    }

    private static Set<String> mergeSelectors(final Set<String> first, final Set<String> second) {
        // Defaults return only when nothing valid survived from either source, so a config whose
        // entries are all invalid still matches the default arts.
        if (first.isEmpty() && second.isEmpty()) {
            return DEFAULT_NIGHTFALL_ARTS;
        }

        Set<String> merged = new HashSet<>(first);
        merged.addAll(second);
        return Set.copyOf(merged);
    }

    /**
     * Accepts any value for which ResourceLocation.m_135820_ returns non-null, otherwise only the
     * 'namespace:*' form checked against NAMESPACE_PATTERN.
     */
    private static boolean isValidIdentifierOrWildcard(final String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        if (ResourceLocation.m_135820_(value) != null) {
            return true;
        }
        if (!value.endsWith(":*")) {
            return false;
        }

        String namespace = value.substring(0, value.length() - 2);
        return namespace.matches(NAMESPACE_PATTERN);
    }
}
