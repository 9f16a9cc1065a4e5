/*
 * Tests capturing a player into a snapshot, the codec round trip, and applying the result to
 * another player under given sync settings. settings builds Settings from YAML with a fixed server
 * id, so an empty string keeps the default sync options. The cases are full copies, parts switched
 * off, fitting stored inventories to 36 storage slots, clamping of out-of-range values, and
 * sections or values that apply must leave alone.
 */
package de.garberel.invsync.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.garberel.invsync.config.Settings;

import java.io.StringReader;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

final class PlayerSnapshotTest {

    static Settings settings(String yaml) {
        return new Settings(YamlConfiguration.loadConfiguration(new StringReader("server-id: test\n" + yaml)));
    }

    static Player player() {
        return new Player(null, UUID.randomUUID(), "Alex");
    }

    static ItemStack item(Material material, int amount) {
        return new ItemStack(material, amount);
    }

    @Test
    void itemsAndEffectsSurviveTheCodecRoundTrip() throws Exception {
        Player source = player();
        source.getInventory().setStorageContents(new ItemStack[] {item(Material.DIAMOND, 5), null, item(Material.APPLE, 3)});
        source.getInventory().setArmorContents(new ItemStack[] {null, null, null, item(Material.DIAMOND_HELMET, 1)});
        source.getInventory().setItemInOffHand(item(Material.SHIELD, 1));
        source.getEnderChest().setContents(new ItemStack[] {item(Material.ENDER_PEARL, 16)});
        source.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1, false, true, true));
        Player target = player();
        // The target's own slowness must be gone afterwards, because the last assert compares
        // whole effect lists. This shows apply is expected to replace effects, not add to them.
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 0, false, true, true));

        byte[] payload = Codec.encodeSnapshot(PlayerSnapshot.capture(source, settings("")));
        Codec.decodeSnapshot(payload).apply(target, settings(""));

        assertArrayEquals(source.getInventory().getStorageContents(), target.getInventory().getStorageContents());
        assertArrayEquals(source.getInventory().getArmorContents(), target.getInventory().getArmorContents());
        assertEquals(item(Material.SHIELD, 1), target.getInventory().getItemInOffHand());
        assertArrayEquals(source.getEnderChest().getContents(), target.getEnderChest().getContents());
        assertEquals(List.copyOf(source.getActivePotionEffects()), List.copyOf(target.getActivePotionEffects()));
    }

    @Test
    void partsWhoseSyncIsOffAreLeftAlone() throws Exception {
        Player source = player();
        source.getInventory().setStorageContents(new ItemStack[] {item(Material.DIAMOND, 1)});
        source.getInventory().setArmorContents(new ItemStack[] {item(Material.DIAMOND_BOOTS, 1)});
        source.getInventory().setItemInOffHand(item(Material.SHIELD, 1));
        source.getEnderChest().setContents(new ItemStack[] {item(Material.EMERALD, 1)});
        source.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1, false, true, true));
        source.setLevel(30);
        source.setHealth(3);
        source.setFoodLevel(2);
        source.setFireTicks(99);
        source.setGameMode(GameMode.CREATIVE);
        Player target = player();
        target.getInventory().setStorageContents(new ItemStack[] {item(Material.DIRT, 1)});
        // This is a text record of the target before apply. If the string is unchanged, apply
        // touched none of the described parts.
        String before = target.describe();

        // Capture runs with gamemode sync on. Apply runs with every other part off and gamemode
        // left at its default. The unchanged description shows that the apply-time settings decide
        // what gets written.
        PlayerSnapshot snapshot = PlayerSnapshot.capture(source, settings("sync: {gamemode: true}"));
        snapshot.apply(target, settings("sync: {inventory: false, armor: false, offhand: false, enderchest: false,"
                + " xp: false, health: false, hunger: false, potion-effects: false, status: false}"));
        assertEquals(before, target.describe());
    }

    @Test
    void storedInventoriesAreFittedToTheTarget() throws Exception {
        ItemStack[] longer = new ItemStack[40];
        // Slot 38 lies beyond a 36-slot storage, so apply must throw instead of dropping the
        // torch.
        longer[38] = item(Material.TORCH, 1);
        PlayerSnapshot overflowing = new PlayerSnapshot();
        overflowing.inventory = Codec.encodeItems(longer);
        assertThrows(CodecException.class, () -> overflowing.apply(player(), settings("")));

        Player target = player();
        ItemStack[] occupied = new ItemStack[36];
        occupied[10] = item(Material.DIRT, 1);
        target.getInventory().setStorageContents(occupied);
        // A one-slot stored inventory is padded out to fit. Slot 0 gets the apple, the storage
        // stays 36 long, and the dirt in slot 10 is cleared, not kept.
        PlayerSnapshot shorter = new PlayerSnapshot();
        shorter.inventory = Codec.encodeItems(new ItemStack[] {item(Material.APPLE, 2)});
        shorter.apply(target, settings(""));
        assertEquals(36, target.getInventory().getStorageContents().length);
        assertEquals(item(Material.APPLE, 2), target.getInventory().getStorageContents()[0]);
        assertNull(target.getInventory().getStorageContents()[10]);
    }

    @Test
    void storedValuesAreClampedOnApply() throws Exception {
        Player target = player();
        PlayerSnapshot high = new PlayerSnapshot();
        // Health 25 against a max of 20 ends at 20, xp progress 1.5 at 0.9999, and food 30 at 20.
        high.health = 25;
        high.maxHealth = 20;
        high.xpProgress = 1.5f;
        high.foodLevel = 30;
        high.apply(target, settings(""));
        assertEquals(20.0, target.getHealth());
        assertEquals(0.9999f, target.getExp());
        assertEquals(20, target.getFoodLevel());

        PlayerSnapshot low = new PlayerSnapshot();
        // Health 0 becomes 1, so the player is not left at zero health. Max health was left unset
        // here, and the target's stays 20. Food -5 rises to 0.
        low.health = 0;
        low.foodLevel = -5;
        low.apply(target, settings(""));
        assertEquals(1.0, target.getHealth());
        assertEquals(20.0, target.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
        assertEquals(0, target.getFoodLevel());
    }

    @Test
    void missingStatusAndUnknownGameModeChangeNothing() throws Exception {
        Player target = player();
        target.setFireTicks(100);
        target.setRemainingAir(150);
        target.setAbsorptionAmount(4);
        target.setGameMode(GameMode.ADVENTURE);
        // A new snapshot has hasStatus false, so fire ticks, air and absorption keep their values.
        // HARDCORE is not a GameMode constant, so the mode stays ADVENTURE even with gamemode sync
        // on.
        PlayerSnapshot snapshot = new PlayerSnapshot();
        snapshot.gameMode = "HARDCORE";
        snapshot.apply(target, settings("sync: {gamemode: true}"));
        assertEquals(100, target.getFireTicks());
        assertEquals(150, target.getRemainingAir());
        assertEquals(4.0, target.getAbsorptionAmount());
        assertEquals(GameMode.ADVENTURE, target.getGameMode());
    }
}
