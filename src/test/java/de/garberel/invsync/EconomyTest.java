/*
 * Checks that a Vault balance set on one server reaches another server through the shared economy_
 * tables, and that the change is written to the economy log. A second test starts servers that
 * only ask for economy sync, or that lack Vault, and checks that each one prints why the feature
 * stays off.
 */
package de.garberel.invsync;

import static de.garberel.invsync.Harness.await;
import static de.garberel.invsync.Harness.printed;
import static de.garberel.invsync.Harness.uuid;
import static org.junit.jupiter.api.Assertions.assertTrue;


import net.milkbowl.vault.Vault;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Balances through Vault on stand-in servers, each with balances of its own. */
final class EconomyTest {

    /**
     * Shared extension that recreates the economy_-prefixed tables for this class.
     */
    @RegisterExtension
    static final Harness h = new Harness("economy_");

    @Test
    void balanceTravelsWithThePlayerAndIsAudited() throws Exception {
        // Both keys are needed; the second test shows that economy.enabled alone leaves sync off.
        Object[] on = {"economy.enabled", true, "economy.i-understand-offline-changes-are-lost", true};
        Server a = h.start("a", on);
        Server b = h.start("b", on);
        assertTrue(printed(b, "Economy sync is ON."));
        a.join("Xia").get();
        // The money console command sets Xia's balance on server a before she leaves it.
        a.console("money Xia 125.5");
        a.quit("Xia");
        b.join("Xia").get();
        Vault economy = (Vault) b.getPlugin("Vault");
        // Server b has balances of its own, so 125.5 appears there only once the stored balance
        // has been settled on join.
        await("the settled balance", () -> economy.getBalance(b.player("Xia")) == 125.5);
        // The audit row must carry server b and the settled amount as its after_value.
        await("the audit entry", () -> h.query("SELECT note FROM ~economy_log WHERE uuid = ? AND server = ?"
                + " AND after_value = ?", uuid("Xia"), "b", 125.5) != null);
    }

    @Test
    void economySyncStaysOffWithoutAcknowledgementOrVault() throws Exception {
        assertTrue(printed(h.start("unacknowledged", "economy.enabled", true),
                "economy.enabled is on, but economy.i-understand-offline-changes-are-lost is not."));
        assertTrue(printed(h.startWithoutVault("novault", "economy.enabled", true,
                "economy.i-understand-offline-changes-are-lost", true), "Economy sync is on but Vault is not installed."));
    }
}
