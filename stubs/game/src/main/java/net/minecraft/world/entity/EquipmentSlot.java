// Stand-in for Minecraft 26.3's EquipmentSlot: where an entity wears or holds an item.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
