/*
 * Holds mutable static settings and two substring tests on ids, which trim and lowercase their
 * input and return false for null.
 */
package com.lorrilor.efnyamatopatch;

import java.util.Locale;

public final class ModConfigValues {
    public static boolean debugLogStaminaEvents = false;
    public static boolean nightfallArtsStaminaEnabled = false;
    public static double nightfallArtsExtraStaminaCost = 0.0D;

    private ModConfigValues() {
    }

    public static boolean isNightfallArtSkill(String skillId) {
        if (skillId == null) {
            return false;
        }
        String id = skillId.trim().toLowerCase(Locale.ROOT);
        return id.contains("nightfall");
    }

    public static boolean isFullStaminaDrainTrigger(String triggerId) {
        if (triggerId == null) {
            return false;
        }
        String id = triggerId.trim().toLowerCase(Locale.ROOT);
        // Matches anywhere in the id, so a namespaced id such as one ending in yamato_judgement
        // still qualifies.
        return id.contains("judgementcut_normal")
                || id.contains("yamato_dmc4_in_sheath")
                || id.contains("yamato_judgement");
    }
}
