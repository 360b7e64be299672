// Stand-in for Minecraft's ServerLevel, and the host's world: the players in it, its game time,
// and the game's events posted on the game bus as the server would post them.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.EventBus;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;

public class ServerLevel extends Level {
    private final EventBus gameBus;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(EventBus gameBus) {
        super(false);
        this.gameBus = gameBus;
    }

    /**
     * players()
     */
    public List<ServerPlayer> m_6907_() {
        return players;
    }

    /**
     * Raises the game time by one, and ticks each player: START, END, then its tickCount rises.
     */
    public void tick() {
        gameTime++;
        for (ServerPlayer player : List.copyOf(players)) {
            gameBus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            gameBus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            player.f_19797_++;
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /**
     * The player joins with its Epic Fight patch and logs in.
     */
    public void join(ServerPlayer player) {
        players.add(player);
        EpicFightCapabilities.attach(player);
        gameBus.post(new EntityJoinLevelEvent(player));
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * The player comes back with a new Epic Fight patch.
     */
    public void respawn(ServerPlayer player) {
        EpicFightCapabilities.attach(player);
        gameBus.post(new PlayerEvent.Clone(player));
        gameBus.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    public LivingHurtEvent hurt(DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(source, amount);
        gameBus.post(event);
        return event;
    }

    public void playSound(String soundId, Entity entity) {
        gameBus.post(new PlayLevelSoundEvent(this, soundId, entity, null));
    }

    public void playSound(String soundId, Vec3 position) {
        gameBus.post(new PlayLevelSoundEvent(this, soundId, null, position));
    }
}
