// Stand-in for Minecraft 26.3's LocalPlayer: the client's own player, with plain position, rotation, health, food, effects and items.
package net.minecraft.client.player;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

/**
 * Holds position, rotation, health, food, effects and equipment as plain fields, without the
 * entity, physics and networking the game's own player class builds on.
 */
public class LocalPlayer {
    public int tickCount;
    public float yRotO;
    public float xRotO;
    private final UUID uuid;
    private final FoodData foodData = new FoodData();
    private final Map<String, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private double x;
    private double y = 64;
    private double z;
    private float yRot;
    private float xRot;
    private float health = 20.0F;

    public LocalPlayer(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Only counts the tick, keeps the rotations for interpolation and ages effects; the game's
     * player also moves, syncs and handles input here.
     */
    public void tick() {
        tickCount++;
        yRotO = yRot;
        xRotO = xRot;
        effects.values().removeIf(effect -> !effect.tick());
    }

    public UUID getUUID() {
        return uuid;
    }

    /** The skin of this player's entry in the player list, or the default one for its id. */
    public PlayerSkin getSkin() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(uuid);
        return info != null ? info.getSkin() : DefaultPlayerSkin.get(uuid);
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getViewYRot(float partialTick) {
        return yRotO + partialTick * (yRot - yRotO);
    }

    public float getViewXRot(float partialTick) {
        return xRotO + partialTick * (xRot - xRotO);
    }

    public float getHealth() { return health; }
    /**
     * Stores any value as given, unlike the game, which clamps health between zero and the
     * maximum.
     */
    public void setHealth(float health) { this.health = health; }

    public FoodData getFoodData() {
        return foodData;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    /** Adds the effect, replacing one of the same kind. */
    public void addEffect(MobEffectInstance effect) {
        // The game keeps the existing effect and only updates it if the new one is stronger or
        // longer; here the new one always overwrites it.
        effects.put(effect.getEffect().key().identifier().toString(), effect);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }
}
