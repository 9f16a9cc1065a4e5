package de.garberel.invsync.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.garberel.invsync.config.Settings;

import java.io.StringReader;
import java.util.List;
import java.util.UUID;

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
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 0, false, true, true));

        byte[] payload = Codec.encodeSnapshot(PlayerSnapshot.capture(source, settings("")));
        Codec.decodeSnapshot(payload).apply(target, settings(""));

        assertArrayEquals(source.getInventory().getStorageContents(), target.getInventory().getStorageContents());
        assertArrayEquals(source.getInventory().getArmorContents(), target.getInventory().getArmorContents());
        assertEquals(item(Material.SHIELD, 1), target.getInventory().getItemInOffHand());
        assertArrayEquals(source.getEnderChest().getContents(), target.getEnderChest().getContents());
        assertEquals(List.copyOf(source.getActivePotionEffects()), List.copyOf(target.getActivePotionEffects()));
    }
}
