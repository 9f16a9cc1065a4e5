package de.garberel.invsync.economy;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Applies a stored balance while a player joins, and keeps trying until it sticks.
 *
 * <p>A write reported as successful is only trusted once a second read confirms it.
 *
 * <p>Plain code, no Bukkit or Vault types.
 */
public final class BalanceSettler {

    public enum Outcome {
        /** The account is not ready yet, or the write did not stick. Worth another attempt. */
        RETRY,
        /** Applied and confirmed, or there was nothing to apply. */
        SETTLED,
        /** Out of attempts. The economy plugin still holds its own value. */
        GAVE_UP
    }

    private final EconomyBridge economy;
    private final BigDecimal tolerance;
    private final int maxAttempts;

    private int attempts;
    private BigDecimal balanceBefore;
    private boolean sawAccount;

    public BalanceSettler(EconomyBridge economy, BigDecimal tolerance, int maxAttempts) {
        this.economy = economy;
        // The absolute value is used, so a negative tolerance acts like its positive value. A
        // tolerance of 0 needs an exact match.
        this.tolerance = tolerance.abs();
        // Every settler gets at least one attempt.
        this.maxAttempts = Math.max(1, maxAttempts);
    }

    /**
     * One settle attempt. A {@code null} target means there is no stored balance to restore, so
     * there is nothing to wait for.
     */
    public Outcome attempt(UUID playerId, String name, BigDecimal target) {
        // Counted before any check, so every call uses up an attempt, including one with no target
        // or no account.
        attempts++;
        if (target == null) {
            return Outcome.SETTLED;
        }
        if (!economy.hasAccount(playerId, name)) {
            return exhausted() ? Outcome.GAVE_UP : Outcome.RETRY;
        }
        BigDecimal current = economy.balance(playerId, name);
        if (current == null) {
            // hasAccount(), but the read failed: try again later.
            return exhausted() ? Outcome.GAVE_UP : Outcome.RETRY;
        }
        // Only the first successful read is kept, which comes before any write this settler makes.
        if (!sawAccount) {
            sawAccount = true;
            balanceBefore = current;
        }
        if (matches(current, target)) {
            // Either it already is the target (no write was needed) or a previous attempt landed.
            return Outcome.SETTLED;
        }
        if (!economy.setBalance(playerId, name, target)) {
            return exhausted() ? Outcome.GAVE_UP : Outcome.RETRY;
        }
        // The write claimed success; only a second read can confirm it.
        BigDecimal after = economy.balance(playerId, name);
        // A failed confirming read counts as not confirmed.
        if (after != null && matches(after, target)) {
            return Outcome.SETTLED;
        }
        return exhausted() ? Outcome.GAVE_UP : Outcome.RETRY;
    }

    /** Whether the most recent attempt used its last chance. */
    private boolean exhausted() {
        return attempts >= maxAttempts;
    }

    private boolean matches(BigDecimal actual, BigDecimal expected) {
        // compareTo ignores scale, so 100.0 and 100.00 match. With a tolerance of 0.01, 100.005
        // matches 100, and 100.02 does not.
        return actual.subtract(expected).abs().compareTo(tolerance) <= 0;
    }

    public int attempts() {
        return attempts;
    }

    /** The balance at the first successful read, or {@code null} if the account was never read. */
    public BigDecimal balanceBefore() {
        return balanceBefore;
    }
}
