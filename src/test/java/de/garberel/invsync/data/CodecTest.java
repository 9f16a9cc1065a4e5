/*
 * Tests the binary codec through round trips and through payloads written field by field. The
 * bytes helper runs a Body lambda against a DataOutputStream, gzipped or not, and head writes the
 * prefix shared by every snapshot format. Magic numbers are read back from the codec's own output
 * instead of being written as literals. Snapshot payloads are read as plain streams, while item
 * and potion payloads are read through GZIP.
 */
package de.garberel.invsync.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

final class CodecTest {

    /**
     * Lets a lambda write raw fields and throw IOException, which the java.util.function types do
     * not allow.
     */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * The stream is closed by try-with-resources before toByteArray runs. For gzip this writes the
     * trailer, and without it GZIPInputStream fails on the payload.
     */
    static byte[] bytes(boolean gzip, Body body) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(gzip ? new GZIPOutputStream(buffer) : (OutputStream) buffer)) {
            body.write(out);
        }
        return buffer.toByteArray();
    }

    /**
     * The first int of an encoded empty snapshot is its magic number. Tests use it to write valid
     * headers, or headers that are wrong on purpose.
     */
    static int snapshotMagic() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(Codec.encodeSnapshot(new PlayerSnapshot()))).readInt();
    }

    /**
     * For gzipped payloads, the first int after decompression is the item or potion magic.
     */
    static int gzipMagic(byte[] payload) throws IOException {
        return new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(payload))).readInt();
    }

    /** A snapshot of the given format up to and including the game mode, all blocks absent. */
    static void head(DataOutputStream out, int magic, int format) throws IOException {
        out.writeInt(magic);
        out.writeInt(format);
        out.writeInt(3700);
        out.writeLong(42L);
        // Each length of -1 marks one absent block, and five of them come before the numeric
        // fields.
        for (int block = 0; block < 5; block++) {
            out.writeInt(-1);
        }
        // olderFormatsStillDecode checks level 7 and game mode CREATIVE. The values in between
        // only need the right types and order.
        out.writeInt(7);
        out.writeFloat(0.5f);
        out.writeInt(90);
        out.writeDouble(15.0);
        out.writeDouble(20.0);
        out.writeInt(18);
        out.writeFloat(2.5f);
        out.writeUTF("CREATIVE");
    }

    @Test
    void snapshotRoundTripWithAndWithoutOptionalSections() throws Exception {
        PlayerSnapshot full = new PlayerSnapshot();
        full.dataVersion = 3700;
        full.inventory = Codec.encodeItems(new ItemStack[] {new ItemStack(Material.STONE, 2)});
        full.xpLevel = 9;
        full.gameMode = "ADVENTURE";
        full.hasStatus = true;
        full.fireTicks = 80;
        full.fallDistance = 3.5f;
        full.hasBalance = true;
        full.balance = new BigDecimal("1E+3");
        full.balanceCurrency = "Dollars";
        PlayerSnapshot back = Codec.decodeSnapshot(Codec.encodeSnapshot(full));
        assertArrayEquals(full.inventory, back.inventory);
        // Armor was never set, so its null block must come back as null, not as an empty array.
        assertNull(back.armor);
        assertEquals(9, back.xpLevel);
        assertEquals("ADVENTURE", back.gameMode);
        assertTrue(back.hasStatus);
        assertEquals(80, back.fireTicks);
        assertEquals(3.5f, back.fallDistance);
        // BigDecimal.equals counts scale, so 1E+3 and 1000 are not equal, but compareTo gives 0
        // for them.
        assertEquals(0, new BigDecimal("1000").compareTo(back.balance));
        assertEquals("Dollars", back.balanceCurrency);

        // A default snapshot has both optional sections off and a null game mode. Decoding must
        // keep the flags false and the mode null.
        PlayerSnapshot bare = Codec.decodeSnapshot(Codec.encodeSnapshot(new PlayerSnapshot()));
        assertFalse(bare.hasStatus);
        assertFalse(bare.hasBalance);
        assertNull(bare.gameMode);
    }

    @Test
    void olderFormatsStillDecode() throws Exception {
        // Format 1 ends right after the game mode, so the status section must read as absent.
        int magic = snapshotMagic();
        PlayerSnapshot one = Codec.decodeSnapshot(bytes(false, out -> head(out, magic, 1)));
        assertEquals(7, one.xpLevel);
        assertEquals("CREATIVE", one.gameMode);
        assertFalse(one.hasStatus);

        // Format 2 adds a status section: a presence flag, then a double, a float, two ints and a
        // float. The asserts pin the ints as remaining air (120) and fire ticks (60).
        PlayerSnapshot two = Codec.decodeSnapshot(bytes(false, out -> {
            head(out, magic, 2);
            out.writeBoolean(true);
            out.writeDouble(4.0);
            out.writeFloat(1.5f);
            out.writeInt(120);
            out.writeInt(60);
            out.writeFloat(2.0f);
        }));
        assertTrue(two.hasStatus);
        assertEquals(120, two.remainingAir);
        assertEquals(60, two.fireTicks);
        // Format 2 has no balance section, so hasBalance stays false even though status was
        // present.
        assertFalse(two.hasBalance);
    }

    @Test
    void damagedOrForeignPayloadsAreRefused() throws Exception {
        int magic = snapshotMagic();
        int items = gzipMagic(Codec.encodeItems(new ItemStack[0]));
        int potions = gzipMagic(Codec.encodePotions(List.of()));
        // The decoder must refuse four snapshots. The first has a wrong magic, and the second uses
        // format 4, above the highest format written here (3). The third declares a 10-byte block
        // but holds only 3 bytes. The fourth is a format-3 balance section whose amount is the
        // text lots and whose currency is empty.
        List<byte[]> snapshots = List.of(
                bytes(false, out -> head(out, magic + 1, 3)),
                bytes(false, out -> head(out, magic, 4)),
                bytes(false, out -> {
                    out.writeInt(magic);
                    out.writeInt(3);
                    out.writeInt(3700);
                    out.writeLong(1L);
                    out.writeInt(10);
                    out.write(new byte[3]);
                }),
                bytes(false, out -> {
                    head(out, magic, 3);
                    out.writeBoolean(false);
                    out.writeBoolean(true);
                    out.writeUTF("lots");
                    out.writeUTF("");
                }));
        for (byte[] payload : snapshots) {
            assertThrows(CodecException.class, () -> Codec.decodeSnapshot(payload));
        }
        // These item payloads must all throw. The first has a second int of 2, where the valid
        // payloads here carry 1. The second declares 257 slots. The third holds one slot whose six
        // bytes, NOPE:1, do not decode to an item.
        assertThrows(CodecException.class, () -> Codec.decodeItems(bytes(true, out -> {
            out.writeInt(items);
            out.writeInt(2);
        })));
        assertThrows(CodecException.class, () -> Codec.decodeItems(bytes(true, out -> {
            out.writeInt(items);
            out.writeInt(1);
            out.writeInt(257);
        })));
        assertThrows(CodecException.class, () -> Codec.decodeItems(bytes(true, out -> {
            out.writeInt(items);
            out.writeInt(1);
            out.writeInt(1);
            out.writeInt(6);
            out.write("NOPE:1".getBytes());
        })));
        // A potion count of -1 must be refused rather than read as an empty list.
        assertThrows(CodecException.class, () -> Codec.decodePotions(bytes(true, out -> {
            out.writeInt(potions);
            out.writeInt(1);
            out.writeInt(-1);
        })));
    }

    @Test
    void emptySlotsComeBackNullAndUnknownEffectsAreSkipped() throws Exception {
        // A null slot and AIR with amount 0 both come back null, while the four apples are kept.
        ItemStack[] back = Codec.decodeItems(Codec.encodeItems(
                new ItemStack[] {null, new ItemStack(Material.AIR, 0), new ItemStack(Material.APPLE, 4)}));
        assertArrayEquals(new ItemStack[] {null, null, new ItemStack(Material.APPLE, 4)}, back);

        int potions = gzipMagic(Codec.encodePotions(List.of()));
        // Each effect is written as key, duration, amplifier and three flags, in PotionEffect
        // constructor order. The unknown first key is skipped without failing, so only speed
        // remains.
        List<PotionEffect> effects = Codec.decodePotions(bytes(true, out -> {
            out.writeInt(potions);
            out.writeInt(1);
            out.writeInt(2);
            for (String key : new String[] {"minecraft:levitation_beam", "minecraft:speed"}) {
                out.writeUTF(key);
                out.writeInt(200);
                out.writeInt(1);
                out.writeBoolean(false);
                out.writeBoolean(true);
                out.writeBoolean(true);
            }
        }));
        assertEquals(List.of(new PotionEffect(PotionEffectType.SPEED, 200, 1, false, true, true)), effects);
    }
}
