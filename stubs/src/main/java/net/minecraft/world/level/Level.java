// Stand-in for Minecraft's Level: its side and its game time, under the SRG names the mod calls.
package net.minecraft.world.level;

public class Level {
    private final boolean clientSide;
    protected long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    /**
     * isClientSide()
     */
    public boolean m_5776_() {
        return clientSide;
    }

    /**
     * getGameTime()
     */
    public long m_46467_() {
        return gameTime;
    }
}
