/*
 * Drives BalanceSettler against a scripted EconomyBridge and checks the outcomes SETTLED, RETRY
 * and GAVE_UP. A settler keeps state between attempt calls: it counts attempts against its third
 * constructor argument and remembers the first balance it read. Scenarios that need fresh counts
 * therefore build a new settler.
 */
package de.garberel.invsync.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.Test;

final class BalanceSettlerTest {

    /** An economy whose account, reads and writes each can fail. */
    static final class Economy implements EconomyBridge {
        boolean account = true;
        boolean readable = true;
        /**
         * When false, setBalance still reports success but keeps the old value, so only reading
         * the balance back reveals the failure.
         */
        boolean writesStick = true;
        BigDecimal value = BigDecimal.TEN;
        /**
         * Counts setBalance calls, to show that a balance already in range causes none.
         */
        int writes;

        @Override
        public boolean available() {
            return true;
        }

        @Override
        public boolean hasAccount(UUID playerId, String name) {
            return account;
        }

        @Override
        public BigDecimal balance(UUID playerId, String name) {
            return readable ? value : null;
        }

        @Override
        public boolean setBalance(UUID playerId, String name, BigDecimal target) {
            writes++;
            if (writesStick) {
                value = target;
            }
            return true;
        }

        @Override
        public String currency() {
            return "Dollars";
        }
    }

    static final UUID ID = UUID.randomUUID();
    static final BigDecimal TARGET = new BigDecimal("250");

    @Test
    void nothingToSettleWithoutTarget() {
        assertEquals(BalanceSettler.Outcome.SETTLED, new BalanceSettler(new Economy(), BigDecimal.ZERO, 3).attempt(ID, "a", null));
    }

    @Test
    void missingAccountOrFailedReadRetriesUntilMaxAttempts() {
        Economy economy = new Economy();
        economy.account = false;
        BalanceSettler settler = new BalanceSettler(economy, BigDecimal.ZERO, 2);
        // With a limit of 2, the first failed attempt asks for a retry and the second gives up.
        assertEquals(BalanceSettler.Outcome.RETRY, settler.attempt(ID, "a", TARGET));
        assertEquals(BalanceSettler.Outcome.GAVE_UP, settler.attempt(ID, "a", TARGET));

        economy.account = true;
        economy.readable = false;
        BalanceSettler reads = new BalanceSettler(economy, BigDecimal.ZERO, 2);
        assertEquals(BalanceSettler.Outcome.RETRY, reads.attempt(ID, "a", TARGET));
        assertEquals(BalanceSettler.Outcome.GAVE_UP, reads.attempt(ID, "a", TARGET));
        // No read ever succeeded, so there is no earlier balance to report.
        assertEquals(null, reads.balanceBefore());
    }

    @Test
    void writeThatDoesNotStickRetriesAndBalanceBeforeIsTheFirstRead() {
        Economy economy = new Economy();
        economy.writesStick = false;
        BalanceSettler settler = new BalanceSettler(economy, BigDecimal.ZERO, 3);
        assertEquals(BalanceSettler.Outcome.RETRY, settler.attempt(ID, "a", TARGET));
        // The balance changes to 1 before the retry, yet balanceBefore stays 10, the value read on
        // the first attempt.
        economy.value = BigDecimal.ONE;
        economy.writesStick = true;
        assertEquals(BalanceSettler.Outcome.SETTLED, settler.attempt(ID, "a", TARGET));
        assertEquals(BigDecimal.TEN, settler.balanceBefore());
        assertEquals(TARGET, economy.value);
    }

    @Test
    void balanceWithinToleranceNeedsNoWrite() {
        Economy economy = new Economy();
        // 250.00005 differs from the target 250 by 0.00005. With -0.0001 as the second argument,
        // this is expected to settle without any write.
        economy.value = new BigDecimal("250.00005");
        assertEquals(BalanceSettler.Outcome.SETTLED,
                new BalanceSettler(economy, new BigDecimal("-0.0001"), 1).attempt(ID, "a", TARGET));
        assertEquals(0, economy.writes);
    }
}
