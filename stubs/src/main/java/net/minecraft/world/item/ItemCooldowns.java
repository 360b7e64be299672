// Stand-in for Minecraft's ItemCooldowns: per-item cooldowns counted in the level's game time.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.Level;

public class ItemCooldowns {
    private final Level level;
    private final Map<Item, Long> endTicks = new HashMap<>();

    public ItemCooldowns(Level level) {
        this.level = level;
    }

    /**
     * addCooldown(item, ticks)
     */
    public void m_41524_(Item item, int ticks) {
        endTicks.put(item, level.m_46467_() + ticks);
    }

    public long getRemainingTicks(Item item) {
        return Math.max(0L, endTicks.getOrDefault(item, 0L) - level.m_46467_());
    }
}
