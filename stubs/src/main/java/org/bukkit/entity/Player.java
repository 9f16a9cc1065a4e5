// Stand-in for Bukkit's Player: a player's whole state on one stand-in server (not the real API).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements Entity, OfflinePlayer, CommandSender {
    private final Server server;
    private final UUID uuid;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27);
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    /** Permissions set on this player, asked before the plugin.yml defaults. */
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Starts at 0, 64, 0 with no world, whereas a player's location in Bukkit always has one.
     */
    private volatile Location location = new Location(null, 0, 64, 0);
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean op;
    private volatile int level;
    private volatile float exp;
    private volatile int totalExperience;
    private volatile double health = 20.0;
    private volatile int foodLevel = 20;
    private volatile float saturation = 5.0f;
    private volatile double absorption;
    private volatile float exhaustion;
    private volatile int remainingAir = 300;
    private volatile int fireTicks;
    private volatile float fallDistance;

    public Player(Server server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server != null && server.getPlayer(uuid) == this;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    /** Set permissions first, then the plugin.yml default; an undeclared node is op only. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) {
            return set;
        }
        String def = server.permissionDefault(node);
        return switch (def == null ? "op" : def.toLowerCase(java.util.Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "not_op", "!op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(Component message) {
        // Formatting is dropped, and the plain text is recorded and printed rather than sent to a
        // client.
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(text);
        server.print("[" + name + "] " + text);
    }

    /** Messages and sounds this player received, oldest first. */
    public List<String> received() {
        return received;
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound's name is recorded.
        received.add("sound " + sound);
        server.print("[" + name + "] hears " + sound);
    }

    public void kick(Component reason) {
        server.kick(this, PlainTextComponentSerializer.plainText().serialize(reason));
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean teleport(Location target) {
        // Always succeeds and fires no teleport event, unlike Bukkit, where that event can cancel
        // the move.
        location = target;
        return true;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public void updateInventory() {
        // The stand-in has no client to update.
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // An effect of the same type is simply replaced and true returned; Bukkit merges it with
        // the active effect, so a weaker one does not override a stronger.
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        level = value;
    }

    public float getExp() {
        return exp;
    }

    /** As in Bukkit, progress lies between 0 and 1. */
    public void setExp(float value) {
        if (value < 0 || value > 1) {
            throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + value + ")");
        }
        exp = value;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int value) {
        totalExperience = value;
    }

    public double getHealth() {
        return health;
    }

    /** As in Bukkit, health lies between 0 and the maximum. */
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + " (" + value + ")");
        }
        health = value;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float value) {
        saturation = value;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double value) {
        absorption = value;
    }

    public float getExhaustion() {
        return exhaustion;
    }

    public void setExhaustion(float value) {
        exhaustion = value;
    }

    public int getRemainingAir() {
        return remainingAir;
    }

    public void setRemainingAir(int value) {
        remainingAir = value;
    }

    public int getMaximumAir() {
        // Fixed at 300 here; in Bukkit the maximum belongs to each entity and setMaximumAir
        // changes it.
        return 300;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int value) {
        fireTicks = value;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float value) {
        fallDistance = value;
    }

    /** The whole state, as the console's data line prints it. */
    public String describe() {
        return name + " (" + uuid + ", " + (isOnline() ? "online" : "offline") + ", " + gameMode
                + (op ? ", op" : "") + ")"
                + "\n  storage: " + slots(inventory.getStorageContents())
                + "\n  armor: " + slots(inventory.getArmorContents())
                + "\n  offhand: " + slots(new ItemStack[] {inventory.getItemInOffHand()})
                + "\n  enderchest: " + slots(enderChest.getContents())
                + "\n  effects: " + effects.values()
                + "\n  level " + level + ", exp " + exp + ", total " + totalExperience
                + "\n  health " + health + "/" + maxHealth.getValue() + ", food " + foodLevel
                + ", saturation " + saturation
                + "\n  absorption " + absorption + ", exhaustion " + exhaustion + ", air " + remainingAir
                + ", fire " + fireTicks + ", fall " + fallDistance;
    }

    private static String slots(ItemStack[] items) {
        StringJoiner out = new StringJoiner(", ", "[", "]");
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null && !items[slot].getType().isAir()) {
                out.add(slot + ": " + items[slot]);
            }
        }
        return out.toString();
    }
}
