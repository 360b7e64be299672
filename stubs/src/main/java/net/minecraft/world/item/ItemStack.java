// Stand-in for Minecraft's ItemStack: an item in a hand, or the empty stack.
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    /**
     * getItem()
     */
    public Item m_41720_() {
        return item;
    }

    /**
     * isEmpty()
     */
    public boolean m_41619_() {
        return item == null;
    }
}
