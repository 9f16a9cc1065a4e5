package de.garberel.invsync.economy;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Everything the match logic needs from an economy.
 *
 * <p>Keeping this interface Bukkit- and Vault-free keeps the retry logic independent of Vault.
 */
public interface EconomyBridge {

    /** Whether an economy is usable right now. */
    boolean available();

    /** Whether the economy plugin has an account for this player. */
    boolean hasAccount(UUID playerId, String name);

    /**
     * The current balance, or {@code null} if it could not be read. A balance of exactly 0 is a real
     * value and is therefore never reported as {@code null}; callers must tell the two apart.
     */
    BigDecimal balance(UUID playerId, String name);

    /**
     * Sets the balance. Returns {@code true} when nothing needed changing or the provider reported
     * success — which is necessary but not sufficient, because some providers report success without
     * writing anything. Always confirm with a {@link #balance(UUID, String)} read afterwards.
     */
    boolean setBalance(UUID playerId, String name, BigDecimal target);

    /**
     * Currency name stored with a snapshot's balance.
     */
    String currency();
}
