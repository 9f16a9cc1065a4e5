/*
 * Captures a player's inventories, potion effects, experience, health, hunger, game mode and
 * optional status into public fields, and later writes them back onto a player. capture encodes
 * each inventory and the potion list through Codec, but only when the matching sync setting is on,
 * so a disabled group stays null. apply first calls decode, which turns the byte arrays into items
 * and effects once and caches them. apply then restores each group only if its setting is on and
 * data exists, clamping numeric values into their allowed ranges before setting them.
 */
package de.garberel.invsync.data;

import de.garberel.invsync.config.Settings;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * A player's inventory, experience, status, ender chest, potions and balance at a single point in
 * time.
 *
 * <p>Each inventory and the potion effects are stored as their own encoded byte array. Values read
 * back are clamped or checked at the point of use rather than trusted blindly.
 */
public final class PlayerSnapshot {

    /**
     * Filled from currentDataVersion at capture, so it is 0 when the server's data version could
     * not be read.
     */
    public int dataVersion;
    public long capturedAt;

    /**
     * Each of these arrays is null when its sync setting was off at capture; decode then leaves
     * the decoded copy null and apply skips that group.
     */
    public byte[] inventory;
    public byte[] armor;
    public byte[] offhand;
    public byte[] enderchest;
    public byte[] potions;

    public int xpLevel;
    public float xpProgress;
    public int totalExperience;

    public double health;
    /**
     * The attribute's effective value at capture; apply treats 0 or less as 20.
     */
    public double maxHealth;
    public int foodLevel;
    public float saturation;
    /**
     * The GameMode constant's name; apply parses it with valueOf, so only exact enum names are
     * restored.
     */
    public String gameMode;

    /**
     * True only when capture filled the status fields below; otherwise they keep their defaults
     * and apply ignores them.
     */
    public boolean hasStatus;
    public double absorption;
    public float exhaustion;
    public int remainingAir;
    public int fireTicks;
    public float fallDistance;

    /**
     * capture never sets the balance fields.
     */
    public boolean hasBalance;
    public BigDecimal balance;
    public String balanceCurrency;

    // Filled by decode().
    private ItemStack[] decodedInventory;
    private ItemStack[] decodedArmor;
    private ItemStack[] decodedOffhand;
    private ItemStack[] decodedEnderchest;
    private List<PotionEffect> decodedPotions;
    /**
     * Once true, decode returns early, so later changes to the byte arrays are not decoded again.
     */
    private boolean decoded;

    public static PlayerSnapshot capture(Player player, Settings settings) throws CodecException {
        PlayerSnapshot snapshot = new PlayerSnapshot();
        snapshot.dataVersion = currentDataVersion();
        snapshot.capturedAt = System.currentTimeMillis();

        PlayerInventory inventory = player.getInventory();
        if (settings.syncInventory) {
            snapshot.inventory = Codec.encodeItems(inventory.getStorageContents());
        }
        if (settings.syncArmor) {
            snapshot.armor = Codec.encodeItems(inventory.getArmorContents());
        }
        if (settings.syncOffhand) {
            // The single off-hand item is wrapped in a one-element array so the same item codec
            // applies; apply reads back index 0.
            snapshot.offhand = Codec.encodeItems(new ItemStack[] {inventory.getItemInOffHand()});
        }
        if (settings.syncEnderchest) {
            snapshot.enderchest = Codec.encodeItems(player.getEnderChest().getContents());
        }
        if (settings.syncPotions) {
            snapshot.potions = Codec.encodePotions(player.getActivePotionEffects());
        }

        snapshot.xpLevel = player.getLevel();
        snapshot.xpProgress = player.getExp();
        snapshot.totalExperience = player.getTotalExperience();

        snapshot.health = player.getHealth();
        snapshot.maxHealth = maxHealthOf(player);
        snapshot.foodLevel = player.getFoodLevel();
        snapshot.saturation = player.getSaturation();
        snapshot.gameMode = player.getGameMode().name();

        if (settings.syncStatus) {
            snapshot.hasStatus = true;
            snapshot.absorption = player.getAbsorptionAmount();
            snapshot.exhaustion = player.getExhaustion();
            snapshot.remainingAir = player.getRemainingAir();
            snapshot.fireTicks = player.getFireTicks();
            snapshot.fallDistance = player.getFallDistance();
        }
        return snapshot;
    }

    /** Decodes all stored inventories and potions once; later calls do nothing. */
    public void decode() throws CodecException {
        if (decoded) {
            return;
        }
        // If any decode throws, decoded stays false and the next call decodes every array again
        // from the start.
        decodedInventory = inventory == null ? null : Codec.decodeItems(inventory);
        decodedArmor = armor == null ? null : Codec.decodeItems(armor);
        decodedOffhand = offhand == null ? null : Codec.decodeItems(offhand);
        decodedEnderchest = enderchest == null ? null : Codec.decodeItems(enderchest);
        decodedPotions = potions == null ? null : Codec.decodePotions(potions);
        decoded = true;
    }

    public void apply(Player player, Settings settings) throws CodecException {
        decode();
        PlayerInventory playerInventory = player.getInventory();

        // The target size comes from the live inventory, so fit adapts stored data to the current
        // layout.
        if (settings.syncInventory && decodedInventory != null) {
            playerInventory.setStorageContents(
                    fit(decodedInventory, playerInventory.getStorageContents().length));
        }
        if (settings.syncArmor && decodedArmor != null) {
            // Armor is always fitted to four slots.
            playerInventory.setArmorContents(fit(decodedArmor, 4));
        }
        if (settings.syncOffhand && decodedOffhand != null) {
            // An empty stored array clears the off hand by setting null.
            playerInventory.setItemInOffHand(decodedOffhand.length > 0 ? decodedOffhand[0] : null);
        }
        if (settings.syncEnderchest && decodedEnderchest != null) {
            player.getEnderChest()
                    .setContents(fit(decodedEnderchest, player.getEnderChest().getSize()));
        }
        if (settings.syncPotions && decodedPotions != null) {
            // Every active effect is removed first, so effects missing from the snapshot do not
            // survive the restore.
            for (PotionEffect active : player.getActivePotionEffects()) {
                player.removePotionEffect(active.getType());
            }
            for (PotionEffect effect : decodedPotions) {
                player.addPotionEffect(effect);
            }
        }

        if (settings.syncXp) {
            player.setLevel(Math.max(0, xpLevel));
            // Progress is kept within 0 to 0.9999, so a stored 1.2 becomes 0.9999 and a stored
            // -0.5 becomes 0.
            player.setExp(clamp(xpProgress, 0.0f, 0.9999f));
            player.setTotalExperience(Math.max(0, totalExperience));
        }

        if (settings.syncHealth) {
            // Restore the max-health attribute first, then keep the saved health within it.
            AttributeInstance maxHealthAttribute = player.getAttribute(Attribute.MAX_HEALTH);
            double effectiveMax = maxHealth > 0.0 ? maxHealth : 20.0;
            if (maxHealthAttribute != null) {
                maxHealthAttribute.setBaseValue(effectiveMax);
            } else {
                // Without the attribute, maxHealthOf also finds none and returns 20, so health is
                // capped at 20.
                effectiveMax = maxHealthOf(player);
            }
            // Health is kept between 1 and the maximum: a stored 0 with a maximum of 20 becomes 1,
            // and a stored 30 with a maximum of 24 becomes 24.
            player.setHealth(Math.min(Math.max(health, 1.0), effectiveMax));
        }

        if (settings.syncHunger) {
            // Food level is kept within 0 to 20, so a stored 25 becomes 20.
            player.setFoodLevel(Math.min(Math.max(foodLevel, 0), 20));
            player.setSaturation(Math.max(saturation, 0.0f));
        }

        if (settings.syncStatus && hasStatus) {
            player.setAbsorptionAmount(Math.max(0.0, absorption));
            player.setExhaustion(Math.max(0.0f, exhaustion));
            // Air is capped at the player's current maximum air, never below 0.
            player.setRemainingAir(Math.min(Math.max(remainingAir, 0), player.getMaximumAir()));
            player.setFireTicks(Math.max(0, fireTicks));
            player.setFallDistance(Math.max(0.0f, fallDistance));
        }

        if (settings.syncGamemode && gameMode != null) {
            try {
                player.setGameMode(GameMode.valueOf(gameMode));
            } catch (IllegalArgumentException ignored) {
                // The column holds free text. An unknown value is ignored rather than aborting the apply.
            }
        }

        // Push the new contents to the client.
        player.updateInventory();
    }

    /** The Minecraft data version of this server, or 0 if the API is unavailable. */
    public static int currentDataVersion() {
        try {
            // Throwable is caught so that linkage errors, not just exceptions, also fall back to
            // 0.
            return Bukkit.getUnsafe().getDataVersion();
        } catch (Throwable notBukkit) {
            return 0;
        }
    }

    /** The player's current maximum health, or 20 if the attribute is missing. */
    private static double maxHealthOf(Player player) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        return attribute == null ? 20.0 : attribute.getValue();
    }

    /**
     * Fits decoded items into a target inventory. Handles both directions: snapshots that are
     * shorter than the current layout and snapshots that are longer. An occupied slot beyond the
     * target is refused rather than dropped.
     */
    private static ItemStack[] fit(ItemStack[] items, int size) throws CodecException {
        // An exact size match returns the same array without copying.
        if (items.length == size) {
            return items;
        }
        // Example: 41 stored items fitted into 36 slots throw if any of slots 36 to 40 holds a
        // non-air item; 27 stored items fitted into 36 slots fill the first 27 and leave the rest
        // null.
        for (int slot = size; slot < items.length; slot++) {
            if (items[slot] != null && !items[slot].getType().isAir()) {
                throw new CodecException("Stored data holds an item in slot " + slot
                        + ", but this inventory only has " + size + " slots");
            }
        }
        ItemStack[] result = new ItemStack[size];
        System.arraycopy(items, 0, result, 0, Math.min(items.length, size));
        return result;
    }

    private static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }
}
