/*
 * Converts player state to and from byte arrays. Items and potion effects are each written to a
 * gzip-compressed stream that opens with a kind-specific magic int and a format int, followed by a
 * count and per-entry records. A snapshot writes its byte-array fields as length-prefixed blocks
 * into an uncompressed stream, together with scalar fields and flag-guarded optional sections.
 * Decoders check the magic, reject formats newer than their constant, bound counts and lengths,
 * and wrap I/O and runtime failures in CodecException while rethrowing their own CodecExceptions
 * unchanged. Each encoder must write fields in exactly the order its decoder reads them.
 */
package de.garberel.invsync.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Converts player state between Bukkit objects and the byte-based wire format.
 *
 * Items use Bukkit's own binary item serialisation and potion effects are
 * written by key; both are gzip-compressed and start with a fixed header
 * (magic + format version) followed by length-prefixed entries. Snapshots use
 * plain, uncompressed data streams with length-prefixed blocks.
 */
public final class Codec {

    /**
     * Identifies the blob kind, so a decoder handed another kind's payload fails on its first int.
     */
    private static final int ITEMS_MAGIC = 1229870593;
    private static final int SNAPSHOT_MAGIC = 1229869872;
    private static final int POTIONS_MAGIC = 1229869120;

    /** Wire formats written by this exact implementation. The magic number is
     * only checked against the *blob kind*; these carry the version. */
    private static final int ITEMS_FORMAT = 1;
    private static final int POTIONS_FORMAT = 1;
    /** Format 2 added the status block, format 3 the economy balance. Both
     * are preceded by a presence flag, so older saves still open here. */
    private static final int SNAPSHOT_FORMAT = 3;

    /**
     * Holds only static methods and is never instantiated.
     */
    private Codec() {
    }

    // ─── Items ──────────────────────────────────────────────────────────────

    public static byte[] encodeItems(ItemStack[] items) throws CodecException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The buffer is read only after this try block, because closing the stream writes the gzip
        // trailer that GZIPInputStream needs when decoding.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(buffer))) {
            out.writeInt(ITEMS_MAGIC);
            out.writeInt(ITEMS_FORMAT);
            out.writeInt(items.length);
            for (ItemStack item : items) {
                // Empty slots are written as length 0 so positions are kept; the decoder leaves
                // those slots null.
                if (item == null || item.getType().isAir()) {
                    out.writeInt(0);
                    continue;
                }
                byte[] encoded = item.serializeAsBytes();
                out.writeInt(encoded.length);
                out.write(encoded);
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures from item serialisation are wrapped too, so callers only handle
            // CodecException.
            throw new CodecException("Could not encode items", e);
        }
        return buffer.toByteArray();
    }

    public static ItemStack[] decodeItems(byte[] data) throws CodecException {
        // Missing item data decodes to an empty array instead of an error, unlike decodeSnapshot,
        // which rejects empty input.
        if (data == null || data.length == 0) {
            return new ItemStack[0];
        }
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readInt() != ITEMS_MAGIC) {
                throw new CodecException("Not an InvSYNC item payload");
            }
            int format = in.readInt();
            // Formats up to ITEMS_FORMAT are read with the current layout; anything newer is
            // refused.
            if (format > ITEMS_FORMAT) {
                throw new CodecException("Item payload was written by a newer InvSYNC version (format "
                        + format + ")");
            }
            int slots = in.readInt();
            // The count is bounded before allocation: a 41-slot inventory passes, while a corrupt
            // count of 300 is rejected without creating a huge array.
            if (slots < 0 || slots > 256) {
                throw new CodecException("Implausible slot count: " + slots);
            }
            ItemStack[] items = new ItemStack[slots];
            for (int slot = 0; slot < slots; slot++) {
                int length = in.readInt();
                // 4 * 1024 * 1024 caps one serialised item at 4,194,304 bytes, and 0 marks an
                // empty slot.
                if (length < 0 || length > 4 * 1024 * 1024) {
                    throw new CodecException("Implausible item length in slot " + slot + ": " + length);
                }
                if (length == 0) {
                    continue;
                }
                // readNBytes returns fewer bytes if the stream ends early, so the length check
                // detects truncation.
                byte[] encoded = in.readNBytes(length);
                if (encoded.length != length) {
                    throw new CodecException("Truncated payload in slot " + slot);
                }
                try {
                    items[slot] = ItemStack.deserializeBytes(encoded);
                } catch (RuntimeException e) {
                    throw new CodecException("Unreadable item in slot " + slot, e);
                }
            }
            return items;
        } catch (CodecException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new CodecException("Could not decode items", e);
        }
    }

    // ─── Potion effects ─────────────────────────────────────────────────────

    public static byte[] encodePotions(Collection<PotionEffect> effects) throws CodecException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(buffer))) {
            out.writeInt(POTIONS_MAGIC);
            out.writeInt(POTIONS_FORMAT);
            out.writeInt(effects.size());
            for (PotionEffect effect : effects) {
                // The type is stored as its namespaced key string, such as "minecraft:speed",
                // through writeUTF's length-prefixed modified UTF-8.
                out.writeUTF(effect.getType().getKey().toString());
                out.writeInt(effect.getDuration());
                out.writeInt(effect.getAmplifier());
                out.writeBoolean(effect.isAmbient());
                out.writeBoolean(effect.hasParticles());
                out.writeBoolean(effect.hasIcon());
            }
        } catch (IOException | RuntimeException e) {
            throw new CodecException("Could not encode potion effects", e);
        }
        return buffer.toByteArray();
    }

    public static List<PotionEffect> decodePotions(byte[] data) throws CodecException {
        List<PotionEffect> effects = new ArrayList<>();
        if (data == null || data.length == 0) {
            return effects;
        }
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            if (in.readInt() != POTIONS_MAGIC) {
                throw new CodecException("Not an InvSYNC potion payload");
            }
            int format = in.readInt();
            if (format > POTIONS_FORMAT) {
                throw new CodecException("Potion payload was written by a newer InvSYNC version");
            }
            int count = in.readInt();
            if (count < 0 || count > 256) {
                throw new CodecException("Implausible effect count: " + count);
            }
            for (int i = 0; i < count; i++) {
                // All six fields are read before the type lookup, so skipping an unknown effect
                // still leaves the stream at the next entry.
                String key = in.readUTF();
                int duration = in.readInt();
                int amplifier = in.readInt();
                boolean ambient = in.readBoolean();
                boolean particles = in.readBoolean();
                boolean icon = in.readBoolean();
                PotionEffectType type = lookupEffect(key);
                // Unknown effect keys are skipped, never guessed into something else.
                if (type == null) {
                    continue;
                }
                effects.add(new PotionEffect(type, duration, amplifier, ambient, particles, icon));
            }
            return effects;
        } catch (CodecException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new CodecException("Could not decode potion effects", e);
        }
    }

    private static PotionEffectType lookupEffect(String key) {
        // A malformed key yields null from fromString and an unregistered one yields null from the
        // registry; both lead to the effect being skipped.
        NamespacedKey parsed = NamespacedKey.fromString(key);
        return parsed == null ? null : Registry.EFFECT.get(parsed);
    }

    // ─── Full state ─────────────────────────────────────────────────────────

    public static byte[] encodeSnapshot(PlayerSnapshot snapshot) throws CodecException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Unlike items and potions, snapshots are not gzip-wrapped.
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(SNAPSHOT_MAGIC);
            out.writeInt(SNAPSHOT_FORMAT);
            out.writeInt(snapshot.dataVersion);
            out.writeLong(snapshot.capturedAt);

            // The five blocks are always written in this order, and decodeSnapshot reads them in
            // the same order.
            writeBlock(out, snapshot.inventory);
            writeBlock(out, snapshot.armor);
            writeBlock(out, snapshot.offhand);
            writeBlock(out, snapshot.enderchest);
            writeBlock(out, snapshot.potions);

            out.writeInt(snapshot.xpLevel);
            out.writeFloat(snapshot.xpProgress);
            out.writeInt(snapshot.totalExperience);
            out.writeDouble(snapshot.health);
            out.writeDouble(snapshot.maxHealth);
            out.writeInt(snapshot.foodLevel);
            out.writeFloat(snapshot.saturation);
            // A null game mode is written as an empty string and decoded back to null, so an empty
            // string and null end up the same.
            out.writeUTF(snapshot.gameMode == null ? "" : snapshot.gameMode);

            // Optional sections are preceded by a presence flag.
            out.writeBoolean(snapshot.hasStatus);
            // The status fields are written only when the flag is true, so the decoder must read
            // the flag before deciding whether to read them.
            if (snapshot.hasStatus) {
                out.writeDouble(snapshot.absorption);
                out.writeFloat(snapshot.exhaustion);
                out.writeInt(snapshot.remainingAir);
                out.writeInt(snapshot.fireTicks);
                out.writeFloat(snapshot.fallDistance);
            }
            out.writeBoolean(snapshot.hasBalance);
            if (snapshot.hasBalance) {
                // toPlainString avoids exponent notation, so 1E+3 is stored as "1000"; hasBalance
                // requires a non-null balance because the method is called on it.
                out.writeUTF(snapshot.balance.toPlainString());
                out.writeUTF(snapshot.balanceCurrency == null ? "" : snapshot.balanceCurrency);
            }
        } catch (IOException e) {
            throw new CodecException("Could not encode snapshot", e);
        }
        return buffer.toByteArray();
    }

    public static PlayerSnapshot decodeSnapshot(byte[] data) throws CodecException {
        if (data == null || data.length == 0) {
            // Unlike the item and potion decoders, an empty snapshot is an error rather than an
            // empty result.
            throw new CodecException("Empty snapshot payload");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != SNAPSHOT_MAGIC) {
                throw new CodecException("Not an InvSYNC snapshot payload");
            }
            int format = in.readInt();
            // Older formats are accepted because their extra sections are guarded by the format
            // checks below.
            if (format > SNAPSHOT_FORMAT) {
                // Refuse rather than half-apply a state shape we do not know.
                throw new CodecException("Snapshot was written by a newer InvSYNC version");
            }

            PlayerSnapshot snapshot = new PlayerSnapshot();
            snapshot.dataVersion = in.readInt();
            snapshot.capturedAt = in.readLong();

            snapshot.inventory = readBlock(in);
            snapshot.armor = readBlock(in);
            snapshot.offhand = readBlock(in);
            snapshot.enderchest = readBlock(in);
            snapshot.potions = readBlock(in);

            snapshot.xpLevel = in.readInt();
            snapshot.xpProgress = in.readFloat();
            snapshot.totalExperience = in.readInt();
            snapshot.health = in.readDouble();
            snapshot.maxHealth = in.readDouble();
            snapshot.foodLevel = in.readInt();
            snapshot.saturation = in.readFloat();
            String gameMode = in.readUTF();
            snapshot.gameMode = gameMode.isEmpty() ? null : gameMode;

            // A format 1 payload has no status flag at all, so the short-circuit skips reading
            // one; from format 2 on, the flag decides whether the five status fields follow.
            if (format >= 2 && in.readBoolean()) {
                snapshot.hasStatus = true;
                snapshot.absorption = in.readDouble();
                snapshot.exhaustion = in.readFloat();
                snapshot.remainingAir = in.readInt();
                snapshot.fireTicks = in.readInt();
                snapshot.fallDistance = in.readFloat();
            }

            // Format 2 payloads end after the status section, so the balance flag is read only
            // from format 3 on.
            if (format >= 3 && in.readBoolean()) {
                try {
                    snapshot.balance = new BigDecimal(in.readUTF());
                } catch (NumberFormatException e) {
                    throw new CodecException("Stored balance is not a number", e);
                }
                // hasBalance is set only after the stored text has parsed as a number.
                snapshot.hasBalance = true;
                String currency = in.readUTF();
                snapshot.balanceCurrency = currency.isEmpty() ? null : currency;
            }
            return snapshot;
        } catch (CodecException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new CodecException("Could not decode snapshot", e);
        }
    }

    // ─── Framing ────────────────────────────────────────────────────────────

    /** A null array means "absent", distinct from a present but empty one. */
    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
        if (block == null) {
            // -1 marks an absent block; readBlock turns any negative length back into null.
            out.writeInt(-1);
            return;
        }
        out.writeInt(block.length);
        out.write(block);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException, CodecException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        // 16 * 1024 * 1024 caps a single block at 16,777,216 bytes before anything is allocated.
        if (length > 16 * 1024 * 1024) {
            throw new CodecException("Implausible block length: " + length);
        }
        byte[] block = in.readNBytes(length);
        // A short read means the payload ended inside the block.
        if (block.length != length) {
            throw new CodecException("Truncated snapshot block");
        }
        return block;
    }
}
