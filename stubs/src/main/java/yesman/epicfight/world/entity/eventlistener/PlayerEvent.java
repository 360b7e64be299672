// Stand-in for Epic Fight's player events: the base of the events a patch's listeners get.
package yesman.epicfight.world.entity.eventlistener;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

public class PlayerEvent {
    private final PlayerPatch playerPatch;

    public PlayerEvent(PlayerPatch playerPatch) {
        this.playerPatch = playerPatch;
    }

    public PlayerPatch getPlayerPatch() {
        return playerPatch;
    }
}
