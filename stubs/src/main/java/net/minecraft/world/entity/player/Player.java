// Stand-in for Minecraft's Player: profile, held items, item cooldowns and shown messages, under
// the SRG names the mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile profile;
    private final ItemCooldowns cooldowns;
    private final List<Component> actionBarMessages = new ArrayList<>();
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offhand = ItemStack.EMPTY;

    public Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.profile = profile;
        this.cooldowns = new ItemCooldowns(level);
    }

    /**
     * getGameProfile()
     */
    public GameProfile m_36316_() {
        return profile;
    }

    /**
     * getMainHandItem()
     */
    public ItemStack m_21205_() {
        return mainHand;
    }

    /**
     * getOffhandItem()
     */
    public ItemStack m_21206_() {
        return offhand;
    }

    /**
     * getCooldowns()
     */
    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /**
     * displayClientMessage(message, actionBar): true shows it on the action bar, false in chat,
     * which this stand-in does not keep.
     */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            actionBarMessages.add(message);
        }
    }

    public void setMainHandItem(ItemStack stack) {
        mainHand = stack;
    }

    public void setOffhandItem(ItemStack stack) {
        offhand = stack;
    }

    public List<Component> getActionBarMessages() {
        return actionBarMessages;
    }
}
