// Stand-in for Minecraft 26.3's ItemStack: an item id with count and wear; tools and armour wear out.
package net.minecraft.world.item;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air", 0, 0);
    private static final Map<String, Integer> TOOL_MATERIALS =
            Map.of("wooden", 59, "stone", 131, "copper", 190, "iron", 250, "golden", 32, "diamond", 1561, "netherite", 2031);
    private static final Map<String, Integer> ARMOR_MATERIALS =
            Map.of("leather", 5, "copper", 11, "chainmail", 15, "iron", 15, "golden", 7, "diamond", 33, "netherite", 37, "turtle", 25);
    private static final Map<String, Integer> ARMOR_PIECES = Map.of("helmet", 11, "chestplate", 16, "leggings", 15, "boots", 13);
    private static final Map<String, Integer> SINGLE = Map.of("bow", 384, "crossbow", 465, "trident", 250, "shield", 336,
            "elytra", 432, "fishing_rod", 64, "flint_and_steel", 64, "shears", 238, "mace", 500);
    private final String id;
    private final int count;
    private final int damage;

    public ItemStack(String id, int count, int damage) {
        this.id = id;
        this.count = count;
        this.damage = damage;
    }

    public boolean isEmpty() {
        return count <= 0 || id.equals("air");
    }

    public int getCount() {
        return count;
    }

    public int getDamageValue() {
        return damage;
    }

    public boolean isDamageableItem() {
        return !isEmpty() && getMaxDamage() > 0;
    }

    /** Durability: tools by material, armour by material times piece, a few single items; 0 = does not wear. */
    public int getMaxDamage() {
        int cut = id.lastIndexOf('_');
        if (cut > 0) {
            String material = id.substring(0, cut), piece = id.substring(cut + 1);
            if (ARMOR_PIECES.containsKey(piece) && ARMOR_MATERIALS.containsKey(material)) {
                return ARMOR_PIECES.get(piece) * ARMOR_MATERIALS.get(material);
            }
            if (piece.matches("sword|pickaxe|axe|shovel|hoe") && TOOL_MATERIALS.containsKey(material)) {
                return TOOL_MATERIALS.get(material);
            }
        }
        return SINGLE.getOrDefault(id, 0);
    }

    /** "diamond_sword" shows as "Diamond Sword". */
    public Component getHoverName() {
        StringBuilder out = new StringBuilder();
        for (String word : id.split("_")) {
            if (!word.isEmpty()) out.append(out.isEmpty() ? "" : " ").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return Component.literal(out.toString());
    }
}
