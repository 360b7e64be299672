// Stand-in for Minecraft's ServerPlayer: a player on the server side, named by its profile.
package net.minecraft.server.level;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, String name) {
        super(level, new GameProfile(UUID.randomUUID(), name));
    }
}
