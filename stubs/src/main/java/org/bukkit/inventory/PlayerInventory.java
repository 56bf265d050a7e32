// Stand-in for Paper's API (see README): only what the plug-in calls.
package org.bukkit.inventory;

// Armour and the off hand are not modelled: the stand-in's players only carry items.
public class PlayerInventory extends Inventory {
    public void setArmorContents(ItemStack[] items) {}
    public void setItemInOffHand(ItemStack item) {}
}
