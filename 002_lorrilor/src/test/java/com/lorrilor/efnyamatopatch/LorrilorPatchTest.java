package com.lorrilor.efnyamatopatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import yesman.epicfight.skill.Skill;

/**
 * The build of part 002: the held Yamato's item cooldown here, the jobs it shares with the build
 * of parts 001 and 003 in YamatoJobsTest. Every test starts by loading part 002's mod class.
 */
class LorrilorPatchTest extends YamatoJobsTest {
    private static final Item YAMATO_SHEATH = ForgeRegistries.ITEMS.register("efn:yamato_sheath", new Item());

    @Test
    void judgementCutCooldownPutsHeldYamatosOnItemCooldownAndBlockedCastShowsIt() {
        player.setMainHandItem(new ItemStack(YAMATO));
        startCooldown();
        assertEquals(600L, player.m_36335_().getRemainingTicks(YAMATO));
        assertNull(patch.castSkill(YAMATO_ART, Skill.Resource.STAMINA, 3.0F));
        assertEquals(List.of("Yamato judgementcut cooldown: 30s remaining"), actionBar());

        level.tick(100);
        player.setOffhandItem(new ItemStack(YAMATO_SHEATH));
        level.tick();
        assertEquals(499L, player.m_36335_().getRemainingTicks(YAMATO));
        assertEquals(499L, player.m_36335_().getRemainingTicks(YAMATO_SHEATH));
    }
}
